package jp.co.zalralor.iot.droom.common

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import jp.co.zalralor.iot.droom.data.source.Repository

/**
 * Every public event carries the user id and contract number, read from the repository on each
 * call.
 */
class Analytics(ctx: Context, private val mRepository: Repository) {
    /**
     * The application context keeps this instance from holding on to an Activity.
     */
    private var mFirebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(ctx.applicationContext)

    private fun log(eventName: String, vararg pairs: Pair<String, String>) {
        log(Event(eventName).with(*pairs))
    }

    private fun log(event: Event) {
        // Leading and trailing whitespace in the event name is dropped before sending.
        mFirebase.logEvent(event.eventName.trim(), event.bundle)
    }

    /**
     * Log for new room name
     *
     * @param roomName
     */
    fun logAddNewRoom(roomName: String) {
        // The default params come first, so a later pair with the same key would replace them in
        // the Bundle.
        log("rooms_new", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log alarm widget launch
     *
     */
    fun logAlarmWidgetLaunched() {
        logEventDefaultParams("alarm_open")
    }

    /**
     * Log for selected room name
     *
     * @param roomName
     */
    fun logChangeRoom(roomName: String) {
        log("rooms", *defaultParams(), "rooms" to roomName)
    }

    /**
     * register complete
     *
     */
    fun logCompleteRegisterAccount() {
        logEventDefaultParams("complete_register_account")
    }

    /**
     * Log connect remocon error
     *
     */
    fun logConnectRemoconError(response: String?) {
        // A null response is sent as an empty string, so the "message" key is always present.
        log(
            "connect_remocon_error",
            *defaultParams(),
            "message" to (response ?: "")
        )
    }

    /**
     * Log enter notification detail screen
     *
     */
    fun logEnterNotificationDetailScreen() {
        logEventDefaultParams("notification")
    }

    /**
     * Log enter setting screen
     *
     */
    fun logEnterSettingScreen() {
        logEventDefaultParams("setting")
    }

    private fun logEventDefaultParams(eventName: String) {
        log(eventName, *defaultParams())
    }

    /**
     * log control home appliance
     *
     * @param roomName - selected room
     * @param applianceType - device type
     * @param sequenceNumber - device Ui order
     * @param homeElectronicLog - Value
     */
    fun logHomeApplianceControl(
        roomName: String,
        applianceType: String,
        sequenceNumber: String,
        homeElectronicLog: String
    ) {
        log(
            "appliance_control",
            *defaultParams(),
            "rooms" to roomName,
            "appliance_type" to applianceType,
            "sequence_number" to sequenceNumber,
            "home_electronic_logs" to homeElectronicLog
        )
    }

    /**
     * log model selection completed
     *
     * @param roomName - selected room
     * @param applianceType - device type
     * @param sequenceNumber - device Ui order
     */
    fun logModelSelectionComplete(
        roomName: String,
        applianceType: String,
        sequenceNumber: Int
    ) {
        // sequenceNumber arrives as an Int here and is sent as a string, which matches the String
        // parameter of logHomeApplianceControl.
        log(
            "model_selection",
            *defaultParams(),
            "rooms" to roomName,
            "appliance_type" to applianceType,
            "sequence_number" to sequenceNumber.toString()
        )
    }

    /**
     * log electric power webview has launched
     *
     */
    fun logPowerWebViewLaunch() {
        logEventDefaultParams("electricpower_open")
    }

    /**
     * register account
     *
     */
    fun logRegisterAccount() {
        logEventDefaultParams("register_account")
    }

    /**
     * Log call api success when register remocon
     *
     */
    fun logRegisterRmConnectComplete() {
        logEventDefaultParams("ir_connection_complete")
    }

    /**
     * Log call api failed when register remocon
     *
     */
    fun logRegisterRmConnectFailed() {
        logEventDefaultParams("ir_connection_failed")
    }

    /**
     * Log open register remocon screen
     *
     */
    fun logRegisterRmConnectStart() {
        logEventDefaultParams("ir_connection_start")
    }

    /**
     * Log room setting when register remocon
     *
     */
    fun logRegisterRmRoomSetting(roomName: String) {
        log("ir_rooms_setting", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log back home scenario turning the AirConditioner on
     *
     * @param roomName
     */
    fun logScenarioBackHomeAcOn(roomName: String) {
        log("backhome_ac", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log back home scenario turning the Light on
     *
     * @param roomName
     */
    fun logScenarioBackHomeLightOn(roomName: String) {
        log("backhome_light", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log off home scenario for the AirConditioner
     *
     * @param roomName
     */
    fun logScenarioOffHomeAcOn(roomName: String) {
        log("offhome_ac", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log off home scenario for the Light
     *
     * @param roomName
     */
    fun logScenarioOffHomeLightOn(roomName: String) {
        log("offhome_light", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log screen AirConditioner's working time
     *
     * @param roomName
     */
    fun logWorkingTimeAc(roomName: String) {
        log("ac_workingtime", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log screen Light's working time
     *
     * @param roomName
     */
    fun logWorkingTimeLight(roomName: String) {
        log("light_workingtime", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Log screen TV's working time
     *
     * @param roomName
     */
    fun logWorkingTimeTv(roomName: String) {
        log("tv_workingtime", *defaultParams(), "rooms" to roomName)
    }

    /**
     * Built anew on each call, so changes to the user id or contract number show up in the next
     * event.
     */
    private fun defaultParams(): Array<Pair<String, String>> = arrayOf(
        "monoplus_user_id" to mRepository.userId,
        "contract_number" to mRepository.contractNumber
    )

    /**
     * Class to define event parameter type.
     *
     * @property eventName name of event
     * @property bundle parameter of event
     */
    class Event(val eventName: String) {
        // All values are stored as strings through putString.
        internal val bundle: Bundle = Bundle()

        /**
         * Add parameter to default event.
         *
         * @param key key of parameter
         * @param value value of event parameter
         * @return
         */
        fun with(key: String, value: String): Event {
            // Replaces any earlier value stored under the same key.
            bundle.putString(key, value)
            return this
        }

        fun with(vararg values: Pair<String, String>): Event {
            // Pairs are applied in order, so the last one wins on a duplicate key. For example,
            // ("rooms" to "A", "rooms" to "B") stores "B".
            for (i in values) {
                with(i.first, i.second)
            }
            return this
        }
    }
}
