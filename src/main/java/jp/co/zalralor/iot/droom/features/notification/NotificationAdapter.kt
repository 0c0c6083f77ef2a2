/*
 * Binds notifications into list rows. Each row shows the notified time cut to minute precision,
 * the outline or body text, and a new-marker while the item is unread. Clicks reach the listener
 * given to the constructor, which is passed through the base adapter and into each view holder.
 */
package jp.co.zalralor.iot.droom.features.notification

import android.view.ViewGroup

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseSelectionListAdapter
import jp.co.zalralor.iot.droom.data.Notification
import jp.co.zalralor.iot.droom.utils.getFormattedTime
import jp.co.zalralor.iot.droom.utils.inflate
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.item_notification.view.*

class NotificationAdapter(private val mItemClickListener: (Int, Notification) -> Unit) : BaseSelectionListAdapter<Notification>(mItemClickListener) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    return ItemViewHolder(parent, mItemClickListener)
  }

  inner class ItemViewHolder(parent: ViewGroup, itemCLickListener: (Int, Notification) -> Unit) :
          BaseRecyclerViewHolder<Notification>(parent.inflate(R.layout.item_notification), itemCLickListener) {

    override fun bind(model: Notification, isSelected: Boolean) {
      // Parses seconds-precision text and reformats it, so 10:20:30 shows as 10:20.
      itemView.tvTime.text = model.notifiedAt.getFormattedTime("yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm")
      itemView.tvContent.text = model.outlineOrBody
      itemView.ivIsNew.visible(!model.read)
    }
  }
}
