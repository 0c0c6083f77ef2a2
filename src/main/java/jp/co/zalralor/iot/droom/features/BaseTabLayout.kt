/*
 * Fills in the device tabs of a Material TabLayout and refreshes per-tab markers from boolean
 * arrays keyed by tab position. initTabLayout writes a label and an icon into each tab's custom
 * view, so the tabs must already carry custom views holding tvDevice and ivDevice. The two update
 * methods then toggle the vDevice marker and the icon's enabled state.
 */
package jp.co.zalralor.iot.droom.features

import android.util.SparseBooleanArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.tabs.TabLayout

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.utils.visible

interface BaseTabLayout {
    fun initTabLayout(tabs: TabLayout, useRealIndex: Boolean) {
        // Every lookup is a safe call, so a missing tab, custom view or child view leaves that tab
        // unchanged instead of failing.
        tabs.getTabAt(Tab.ELECTRICITY.getRealIndex(useRealIndex))?.customView.apply {
            this?.findViewById<TextView>(R.id.tvDevice)?.text = tabs.context.getString(R.string.electricity_consumption)
            this?.findViewById<ImageView>(R.id.ivDevice)?.setImageResource(R.drawable.ic_electronic_usage)
        }
        tabs.getTabAt(Tab.AIR_CONDITION.getRealIndex(useRealIndex))?.customView.apply {
            this?.findViewById<TextView>(R.id.tvDevice)?.text = tabs.context.getString(R.string.air_condition)
            this?.findViewById<ImageView>(R.id.ivDevice)?.setImageResource(R.drawable.bg_air_condition)
        }
        tabs.getTabAt(Tab.TELEVISION.getRealIndex(useRealIndex))?.customView.apply {
            this?.findViewById<TextView>(R.id.tvDevice)?.text = tabs.context.getString(R.string.television)
            this?.findViewById<ImageView>(R.id.ivDevice)?.setImageResource(R.drawable.bg_television)
        }
        // Both bulb tabs share one icon and differ only in their label.
        tabs.getTabAt(Tab.LIGHT_BULB_ONE.getRealIndex(useRealIndex))?.customView.apply {
            this?.findViewById<TextView>(R.id.tvDevice)?.text = tabs.context.getString(R.string.light_bulb_one)
            this?.findViewById<ImageView>(R.id.ivDevice)?.setImageResource(R.drawable.bg_light_bulb)
        }
        tabs.getTabAt(Tab.LIGHT_BULB_TWO.getRealIndex(useRealIndex))?.customView.apply {
            this?.findViewById<TextView>(R.id.tvDevice)?.text = tabs.context.getString(R.string.light_bulb_two)
            this?.findViewById<ImageView>(R.id.ivDevice)?.setImageResource(R.drawable.bg_light_bulb)
        }
        if(!useRealIndex) {
            // Without the real index layout the last tab is not shown
            tabs.removeTabAt(tabs.tabCount -1)
        }
    }

    fun updateRegisterState(tabs: TabLayout, tabStates: SparseBooleanArray) {
        tabs.run {
            for (tabIndex in 0..this.tabCount) {
                this.getTabAt(tabIndex)?.customView?.run {
                    // vDevice shows when the state is false, and also when the array holds no
                    // entry for that position, because SparseBooleanArray.get returns false for a
                    // missing key.
                    this.findViewById<View>(R.id.vDevice)?.visible(!tabStates[tabIndex])
                }
            }
        }
    }

    fun updateTabsState(tabs: TabLayout, tabStates: SparseBooleanArray) {
        tabs.run {
            for (tabIndex in 0..this.tabCount) {
                // The icon is enabled only where the state is true; a position with no entry reads
                // as false, so its icon is disabled.
                this.getTabAt(tabIndex)?.customView
                        ?.findViewById<ImageView>(R.id.ivDevice)
                        ?.isEnabled = tabStates[tabIndex]
            }
        }
    }
}
