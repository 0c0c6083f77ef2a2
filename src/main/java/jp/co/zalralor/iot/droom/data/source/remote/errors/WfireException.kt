/*
 * Wraps a device setup or firmware error code in an exception and turns it into text for the user.
 * messageStringId maps each code to a string resource. getMessage fills that resource's {0} with a
 * display code built from the OS version, a fixed app version and the error code in hex.
 */
package jp.co.zalralor.iot.droom.data.source.remote.errors

import android.content.Context
import android.os.Build
import java.text.MessageFormat
import jp.co.zalralor.iot.droom.R

class WfireException(
    var errorCode: WfireErrorCode
) :
    Exception() {
    /**
     * Pads or cuts the input to exactly two characters: null or "" gives "00", "7" gives "07" and
     * "123" gives "12".
     */
    fun atLeast2Letters(str: String?): String {
        return when {
            str.isNullOrEmpty() -> "00"
            str.length >= 2 -> str.take(2)
            else -> "0" + str[0].toString()
        }
    }


    fun getMessage(context: Context): String? {
        return if (messageStringId != null) {
            // Only the first two version parts are used; a version with a single part gets "00"
            // appended, so the result always has four characters.
            val osSplit = Build.VERSION.RELEASE.split(".")
            val os = osSplit.take(2).joinToString("", transform = {
                atLeast2Letters(it)
            }) + if (osSplit.size == 1) "00" else ""
            // For example, OS "8.1.0" gives "0801", OS "13" gives "1300" and app version "1.5.1"
            // gives "0105". With code 26 (hex "1A") the display code is "1080101051A".
            val versionNameSplit = "1.5.1".split(".")
            val versionName = versionNameSplit.take(2).joinToString("", transform = {
                atLeast2Letters(it)
            }) + if (versionNameSplit.size == 1) "00" else ""
            // Display code: "1" + OS version + app version + error code in hex
            val code = "1$os$versionName${atLeast2Letters("%02X".format(errorCode.code))}"
            val format = context.getString(messageStringId!!)
            MessageFormat.format(format, code)
        } else {
            // With no resource, this returns Throwable's message, which is null because
            // Exception() is given none.
            message
        }
    }


    /**
     * This when is an exhaustive expression over the enum with no else branch, so a new
     * WfireErrorCode will not compile until it has a branch here. A null result sends getMessage
     * to its fallback.
     */
    val messageStringId: Int?
        get() = when (errorCode) {
            WfireErrorCode.SEARCH_DEVICE_FAIL -> R.string.connect_remote_err_search_device_fail
            WfireErrorCode.FILTER_DEVICE_FAIL -> R.string.connect_remote_err_filter_device_fail
            WfireErrorCode.REQUEST_AWS_KEY_FAIL,
            WfireErrorCode.GET_AWS_END_POINT_FAIL,
            WfireErrorCode.GET_INFO_AWS_POLICY_FAIL,
            WfireErrorCode.CREATE_AWS_POLICY_FAIL,
            WfireErrorCode.ATTACH_AWS_PRINCIPAL_POLICY_FAIL,
            WfireErrorCode.ATTACH_AWS_THING_PRINCIPAL_FAIL -> R.string.connect_remote_err_get_server_info_fail
            WfireErrorCode.ENABLE_CLOUD_FAIL -> R.string.connect_remote_err_enable_cloud_fail
            WfireErrorCode.WIFI_ROUTER_NOT_SUPPORT -> R.string.connect_remote_err_wifi_not_support_fail
            WfireErrorCode.EZ_CONNECT_FAIL -> R.string.connect_remote_err_ez_connect_fail
            WfireErrorCode.SEARCH_CONNECTED_FAIL -> R.string.connect_remote_err_search_connected_fail
            WfireErrorCode.UPDATE_WIFI_FAIL -> null
            WfireErrorCode.UNKNOW -> R.string.error_unexpected
            WfireErrorCode.UPDATE_FIRMWARE_FAIL -> R.string.update_firmware_fail
            WfireErrorCode.DOWNLOAD_FIRMWARE_FAIL -> R.string.update_download_file_fail
        }
}
