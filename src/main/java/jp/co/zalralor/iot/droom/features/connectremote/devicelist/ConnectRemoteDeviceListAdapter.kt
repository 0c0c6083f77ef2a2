/*
 * Renders each string in the device list as a selectable row, passing the tap callback from the
 * constructor through to each view holder.
 */
package jp.co.zalralor.iot.droom.features.connectremote.devicelist

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseSelectionListAdapter
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.item_view_selectable.view.*

class ConnectRemoteDeviceListAdapter(private val mContext: Context, private val itemClickListener: (Int, String) -> Unit)
    : BaseSelectionListAdapter<String>(itemClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_selectable, parent, false)
        return ItemViewHolder(view, itemClickListener)
    }

    inner class ItemViewHolder(view: View, itemClickListener: (Int, String) -> Unit)
        : BaseSelectionListAdapter.BaseRecyclerViewHolder<String>(view, itemClickListener) {

        /**
         * Selection state drives four things together: a bold name, a visible tick, visible top
         * and bottom lines, and a Persian-green background instead of a transparent one.
         * Unselected rows reset all of them, which matters because holders are reused for other
         * rows.
         */
        override fun bind(model: String, isSelected: Boolean) {
            itemView.tvName.text = model
            itemView.tvName.setTypeface(itemView.tvName.typeface, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            arrayOf(itemView.ivTick, itemView.vItemTop, itemView.vItemBottom).forEach {
                it.visible(isSelected)
            }
            itemView.clItemViewSelectable.background = mContext.getDrawable(if (isSelected) R.color.colorPersianGreen else android.R.color.transparent)
        }
    }
}
