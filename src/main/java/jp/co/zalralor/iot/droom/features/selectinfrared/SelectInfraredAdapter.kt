/*
 * Binds Device items into selectable list rows, leaving click dispatch and selection tracking to
 * the base adapter. Each holder receives the activity's listener, and bind restyles the row from
 * the isSelected flag it is given.
 */
package jp.co.zalralor.iot.droom.features.selectinfrared

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseSelectionListAdapter
import jp.co.zalralor.iot.droom.data.Device
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.item_select_infrared.view.*

class SelectInfraredAdapter(
    private val mContext: Context,
    private val mItemClickListener: (position: Int, device: Device) -> Unit
) : BaseSelectionListAdapter<Device>(mItemClickListener) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_infrared, parent, false)
        // The holder gets the same listener as the base class, so taps reach the activity with
        // their position and device.
        return ItemViewHolder(view, mItemClickListener)
    }

    inner class ItemViewHolder(view: View, itemCLickListener: (position: Int, item: Device) -> Unit) :
        BaseSelectionListAdapter.BaseRecyclerViewHolder<Device>(view, itemCLickListener) {
        /**
         * The bottom view and the tick take the inverse of the top view's flag, so a selected and
         * an unselected row show opposite views.
         */
        override fun bind(model: Device, isSelected: Boolean) {
            itemView.apply {
                tvName.text = model.label
                vItemBottomInfrared.visible(!isSelected)
                ivTick.gone(!isSelected)
                vItemTop.visible(isSelected)
                // Selected rows get the green background and the others a transparent one, so a
                // recycled view loses any earlier highlight.
                clItemViewSelectable.background = mContext.getDrawable(
                    if (isSelected) {
                        R.color.colorPersianGreen
                    } else {
                        android.R.color.transparent
                    }
                )
            }
        }
    }
}
