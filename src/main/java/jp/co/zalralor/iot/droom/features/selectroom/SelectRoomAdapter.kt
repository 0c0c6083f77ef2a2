/*
 * Renders rooms as selectable list rows for the select-room screen. Click dispatch and selection
 * tracking come from BaseSelectionListAdapter, which the holder's bind is given through
 * isSelected. bind sets the name and switches the bold style, tick, divider views and highlight
 * background according to that flag.
 */
package jp.co.zalralor.iot.droom.features.selectroom

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseSelectionListAdapter
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.item_view_selectable.view.*

class SelectRoomAdapter(
    private val mContext: Context,
    private val itemClickListener: (Int, Room) -> Unit
) : BaseSelectionListAdapter<Room>(itemClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_view_selectable, parent, false),
            itemClickListener
        )
    }

    inner class ItemViewHolder(
        itemView: View,
        itemClickListener: (Int, Room) -> Unit
    ) : BaseSelectionListAdapter.BaseRecyclerViewHolder<Room>(itemView, itemClickListener) {

        /**
         * Each piece of state is set in both branches because holders are reused for other rooms.
         */
        override fun bind(model: Room, isSelected: Boolean) {
            itemView.apply {
                tvName.text = model.roomName
                // Deriving from the current typeface keeps its family and changes only the style.
                tvName.typeface = Typeface.create(tvName.typeface, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
                arrayOf(ivTick, vItemTop, vItemBottom).forEach {
                    it.visible(isSelected)
                }
                // A color resource loaded through getDrawable yields a solid color drawable for
                // the background.
                clItemViewSelectable.background = mContext.getDrawable(if (isSelected) R.color.colorPersianGreen else android.R.color.transparent)
            }
        }
    }
}
