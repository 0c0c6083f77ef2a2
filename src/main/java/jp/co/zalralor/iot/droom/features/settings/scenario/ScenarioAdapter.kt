/*
 * Shows scenario devices as rows with a name and an on/off switch. Each row reports a toggle made
 * by the user to the adapter's callback as (adapter position, new checked state). The switch is
 * disabled when the device's enable flag is false.
 */
package jp.co.zalralor.iot.droom.features.settings.scenario

import android.view.ViewGroup

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseSelectionListAdapter
import jp.co.zalralor.iot.droom.data.ScenarioDevice
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.inflate
import kotlinx.android.synthetic.main.item_scenario_setting.view.*

class ScenarioAdapter(val onItemCheckedChange: (Int, Boolean) -> Unit) : BaseSelectionListAdapter<ScenarioDevice>() {

    // viewType is ignored, so every row uses the same layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<*> {
        return ItemViewHolder(parent, onItemCheckedChange)
    }

    inner class ItemViewHolder(parent: ViewGroup, val onItemCheckedChange: (Int, Boolean) -> Unit) :
        BaseRecyclerViewHolder<ScenarioDevice>(parent.inflate(R.layout.item_scenario_setting)) {
        override fun bind(model: ScenarioDevice, isSelected: Boolean) {
            itemView.apply {
                // Known device-type values are shown as localized names, and any other name is
                // shown unchanged.
                tvName.text = when (model.name) {
                    DeviceType.AIR_CONDITION.value -> context.getString(R.string.air_condition)
                    DeviceType.LIGHT_BULB.value -> context.getString(R.string.light_bulb)
                    else -> model.name
                }
                // The listener from an earlier bind is still attached at this point, and the
                // isPressed check below keeps this change from reaching the callback.
                swActive.isChecked = model.isActive()
                // Only react to changes made by the user, not programmatic ones
                swActive.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        // adapterPosition is read when the toggle happens, so it gives the row's
                        // current position rather than the position it had at bind time.
                        onItemCheckedChange.invoke(adapterPosition, isChecked)
                    }
                }
                swActive.isClickable = model.enable
                swActive.isEnabled = model.enable
            }
        }
    }
}
