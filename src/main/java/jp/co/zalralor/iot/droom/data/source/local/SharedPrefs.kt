/*
 * Stores app settings and session data in one private SharedPreferences file through an untyped
 * get/put pair, which each typed property wraps. get picks its reader from the requested class and
 * returns a default when the key is absent. put picks its writer from the runtime type of the
 * value and applies the change asynchronously. clear removes most keys, but the
 * permission-settings flag and both tutorial flags keep their values.
 */
package jp.co.zalralor.iot.droom.data.source.local

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import jp.co.zalralor.iot.droom.data.UserLocation

class SharedPrefs(context: Context) {

    private val mSharedPreferences: SharedPreferences

    init {
        this.mSharedPreferences = context.getSharedPreferences(
                INTERNAL_PUSH_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * All removals share one editor and a single apply, so they take effect together.
     */
    fun clear() {
        mSharedPreferences.edit()
                .remove(USER_LOCATION)
                .remove(PREF_KEY_ACCESS_TOKEN)
                .remove(FCM_TOKEN)
                .remove(PUSH_STATE)
                .remove(CONTRACT_NUMBER)
                .remove(ROOM_UPDATE_ERROR)
                .remove(CURRENT_MODE)
                .remove(CURRENT_TEMP)
                .remove(CURRENT_STATE_TABLE)
                .remove(USER_ID)
                .remove(POWER_WEBVIEW_IS_SHOW)
                .remove(POWER_WEBVIEW_CONFIG)
                .remove(PREF_KEY_SETUP_IR_REMOTE_SKIPED)
                .apply()
    }

    fun clearRoomError() {
        mSharedPreferences.edit().remove(ROOM_UPDATE_ERROR).apply()
    }

    /**
     * A missing key returns a default: empty string, false, -1f, -1 or -1L. A Double class reads
     * the stored float. Any other class, or null, returns null without reading storage.
     */
    operator fun get(key: String, valueClass: Class<*>?): Any? {
        return when {
            valueClass == String::class.java -> mSharedPreferences.getString(key, "")
            valueClass == Boolean::class.javaPrimitiveType -> mSharedPreferences.getBoolean(key, false)
            valueClass == Float::class.javaPrimitiveType || valueClass == Double::class.javaPrimitiveType -> mSharedPreferences.getFloat(key, -1f)
            valueClass == Int::class.javaPrimitiveType -> mSharedPreferences.getInt(key, -1)
            valueClass == Long::class.javaPrimitiveType -> mSharedPreferences.getLong(key, -1)
            else -> null
        }
    }

    /**
     * A Double is narrowed to Float, so it reads back through get with either the Float or the
     * Double class. A null or unsupported value matches no branch, so apply writes nothing and any
     * old value stays.
     */
    fun put(key: String, value: Any?) {
        val editor = mSharedPreferences.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Double -> editor.putFloat(key, value.toFloat())
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
        }
        editor.apply()
    }

    /**
     * Kept as Gson JSON text under one string key and parsed again on every read.
     */
    var userLocation: UserLocation?
        get() = Gson().fromJson(get(USER_LOCATION, String::class.java) as String?, UserLocation::class.java)
        set(userLocation) {
            put(USER_LOCATION, Gson().toJson(userLocation))
        }

    /**
     * The non-null cast holds because get returns the empty-string default when a string key is
     * missing.
     */
    var accessToken: String
        get() = get(PREF_KEY_ACCESS_TOKEN, String::class.java) as String
        set(token) {
            put(PREF_KEY_ACCESS_TOKEN, token)
        }

    var fcmToken: String
        get() = get(FCM_TOKEN, String::class.java) as String
        set(refreshToken) {
            put(FCM_TOKEN, refreshToken)
        }

    var pushState: String
        get() = get(PUSH_STATE, String::class.java) as String
        set(token) {
            put(PUSH_STATE, token)
        }

    var contractNumber: String
        get() = get(CONTRACT_NUMBER, String::class.java) as String
        set(contractNumber) {
            put(CONTRACT_NUMBER, contractNumber)
        }

    var roomUpdateError: String
        get() = get(ROOM_UPDATE_ERROR, String::class.java) as String
        set(error) {
            // Appends instead of replacing, and each error gets a trailing slash. Starting from
            // empty, setting "a" and then "b" stores "a/b/". clearRoomError or clear resets it.
            val previousErrors = get(ROOM_UPDATE_ERROR, String::class.java) as String
            put(ROOM_UPDATE_ERROR, "${previousErrors}$error/")
        }

    var currentMode: String
        get() = get(CURRENT_MODE, String::class.java) as String
        set(mode) {
            put(CURRENT_MODE, mode)
        }

    var currentTemp: String
        get() = get(CURRENT_TEMP, String::class.java) as String
        set(temp) {
            put(CURRENT_TEMP, temp)
        }

    /**
     * Reads false when the key has never been written, as the other Boolean properties do.
     */
    var currentStateTable: Boolean
        get() = get(CURRENT_STATE_TABLE, Boolean::class.javaPrimitiveType) as Boolean
        set(isStateTable) {
            put(CURRENT_STATE_TABLE, isStateTable)
        }

    var userId: String
        get() = get(USER_ID, String::class.java) as String
        set(userId) {
            put(USER_ID, userId)
        }

    var powerWebViewIsShow: Boolean
        get() = get(POWER_WEBVIEW_IS_SHOW, Boolean::class.javaPrimitiveType) as Boolean
        set(power) {
            put(POWER_WEBVIEW_IS_SHOW, power)
        }

    /**
     * Setting null stores nothing, because put has no branch for null, so the previous JSON stays.
     */
    var powerWebViewConfig: String?
        get() = get(POWER_WEBVIEW_CONFIG, String::class.java) as String?
        set(json) {
            put(POWER_WEBVIEW_CONFIG, json)
        }

    var shouldGoToSettingForPermission: Boolean
        get() = get(SHOULD_GO_TO_SETTING_FOR_PERMISSION, Boolean::class.javaPrimitiveType) as Boolean
        set(isGoToSettings) {
            put(SHOULD_GO_TO_SETTING_FOR_PERMISSION, isGoToSettings)
        }

    var isIRRemoteSkiped: Boolean
        get() = get(PREF_KEY_SETUP_IR_REMOTE_SKIPED, Boolean::class.javaPrimitiveType) as Boolean
        set(isSkipped) {
            put(PREF_KEY_SETUP_IR_REMOTE_SKIPED, isSkipped)
        }

    var googleHomeTut: Boolean
        get() = get(GOOGLE_HOME_TUTORIAL, Boolean::class.javaPrimitiveType) as Boolean
        set(googleHomeTut) {
            put(GOOGLE_HOME_TUTORIAL, googleHomeTut)
        }
    var tutorialShowed: Boolean
        get() = get(TUTORIAL_MUST_SHOW, Boolean::class.javaPrimitiveType) as Boolean
        set(tutorialShowed) {
            put(TUTORIAL_MUST_SHOW, tutorialShowed)
        }

    /**
     * Key names inside the single preferences file; changing any string leaves values saved under
     * the old name unreachable.
     */
    companion object {
        /**
         * File name passed to getSharedPreferences in init; every property reads and writes this
         * one file.
         */
        private const val INTERNAL_PUSH_PREFERENCES = "HouseRentSharedPreferences"
        private const val USER_LOCATION = "houserent_user_location"
        private const val PREF_KEY_ACCESS_TOKEN = "houserent_access_token"
        private const val FCM_TOKEN = "houserent_push_notification_fcm_token"
        private const val PUSH_STATE = "houserent_push_state"
        private const val ROOM_UPDATE_ERROR = "room_error"
        private const val CONTRACT_NUMBER = "houserent_contract_number"
        private const val CURRENT_MODE = "mode"
        private const val CURRENT_TEMP = "temp"
        private const val CURRENT_STATE_TABLE = "state table"
        private const val USER_ID = "houserent_user_id"
        private const val POWER_WEBVIEW_IS_SHOW = "houserent_power_webview"
        private const val POWER_WEBVIEW_CONFIG = "houserent_power_webview_config"
        private const val SHOULD_GO_TO_SETTING_FOR_PERMISSION = "should_go_to_setting_for_permission"
        private const val PREF_KEY_SETUP_IR_REMOTE_SKIPED = "houserent_setup_ir_remote_skiped"
        private const val TUTORIAL_MUST_SHOW = "houserent_tutorial_must_show"
        private const val GOOGLE_HOME_TUTORIAL = "houserent_google_home_tutorial"
    }

}
