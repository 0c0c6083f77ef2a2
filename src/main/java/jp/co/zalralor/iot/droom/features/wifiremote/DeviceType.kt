/*
 * Maps device type strings to registration string resources and home tabs. Both functions compare
 * the given string against the entries' values rather than using the receiver entry. Unknown
 * strings fall back to the air-conditioner choice.
 */
package jp.co.zalralor.iot.droom.features.wifiremote

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.Tab

enum class DeviceType(val value: String) {
    AIR_CONDITION("aircon"),
    TELEVISION("tv"),
    LIGHT_BULB("light");

    fun asRegisterState(type: String) = when(type) {
        AIR_CONDITION.value -> R.string.register_air_condition
        TELEVISION.value -> R.string.register_television
        LIGHT_BULB.value -> R.string.register_light_bulb
        else -> R.string.register_air_condition
    }

    fun fromDeviceType(type: String, position: Int?, powerWebViewIsShow: Boolean) = when (type) {
        AIR_CONDITION.value -> Tab.AIR_CONDITION
        TELEVISION.value -> Tab.TELEVISION
        // A light bulb whose position is null or matches no tab's devicePos also falls back to the
        // air-conditioner tab, which is then adjusted by getRealIndex.
        LIGHT_BULB.value -> {
            when (position) {
                Tab.LIGHT_BULB_ONE.devicePos -> Tab.LIGHT_BULB_ONE
                Tab.LIGHT_BULB_TWO.devicePos -> Tab.LIGHT_BULB_TWO
                else -> Tab.AIR_CONDITION
            }
        }

        else -> Tab.AIR_CONDITION
    }.getRealIndex(powerWebViewIsShow)
}
