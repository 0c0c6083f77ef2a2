package jp.co.zalralor.iot.droom.features.home

/**
 * The Home tabs in their order when the electricity tab is shown. [devicePos] is the sequence
 * number of the tab's appliance in its room.
 */
enum class Tab(val devicePos: Int) {
    ELECTRICITY(0),
    AIR_CONDITION(1),
    TELEVISION(1),
    LIGHT_BULB_ONE(1),
    LIGHT_BULB_TWO(2);

    /**
     * The tab's index in Home. Without the electricity tab the appliance tabs move up by one and
     * the electricity tab takes the last index, which Home removes.
     */
    fun getRealIndex(powerWebViewIsShow: Boolean): Int = when {
        powerWebViewIsShow -> ordinal
        this == ELECTRICITY -> values().size - 1
        else -> ordinal - 1
    }
}
