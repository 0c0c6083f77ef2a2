/*
 * Shows a selectable list of reasons. The base adapter calls bind for each row with the row's
 * model and its selection state.
 */
package jp.co.zalralor.iot.droom.features.notification.detail

import android.view.ViewGroup
import android.widget.TextView

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseSelectionListAdapter
import jp.co.zalralor.iot.droom.data.Reason
import jp.co.zalralor.iot.droom.utils.inflate

class ReasonAdapter : BaseSelectionListAdapter<Reason>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent)

    inner class ItemViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder<Reason>(parent.inflate(R.layout.item_notification_reason)) {
        // Only the title and param are shown; isSelected does not change this row's view.
        override fun bind(model: Reason, isSelected: Boolean) {
            itemView.findViewById<TextView>(R.id.tvTitle).text = model.title
            itemView.findViewById<TextView>(R.id.tvParam).text = model.param
        }
    }
}
