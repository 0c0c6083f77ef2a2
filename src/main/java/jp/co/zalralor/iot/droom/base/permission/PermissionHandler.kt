/*
 * Runs Android runtime-permission flows for one activity or fragment. need checks a set of
 * permissions and either asks the system for the missing ones or shows an explanation dialog; the
 * caller later passes the system's answer to handleResult or handleResultLocationPermission. Every
 * request uses REQUEST_CODE_GRANT_PERMISSION, and both result handlers act only on that code. A
 * denied permission leads to one of two dialogs, one that asks again and one that opens the app's
 * settings screen, and both show the string resource last stored in mExplainPermissionMsg. The
 * activity is preferred over the fragment for context, requests and rationale checks.
 */
package jp.co.zalralor.iot.droom.base.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity

class PermissionHandler(activity: Activity) {
    var mActivity: Activity? = activity
    var mFragment: Fragment? = null
    /**
     * String resource id for the explanation dialog. It is written just before each dialog is
     * shown and read again when that dialog's OK button is pressed, so a later write changes what
     * an earlier dialog's button checks.
     */
    private var mExplainPermissionMsg: Int = 0
    /**
     * Read only by handleResultLocationPermission. While true, every denied permission goes
     * straight to the settings dialog or to onDenied instead of being asked for again.
     */
    var shouldGoToSettingForPermission = false

    companion object {
        const val REQUEST_CODE_CHECK_SETTINGS = 1
        const val REQUEST_CODE_INVALID_ACCOUNT = 2
        /**
         * Has the same value as REQUEST_CODE_INVALID_ACCOUNT, so code that receives 2 cannot tell
         * the two apart.
         */
        const val REQUEST_CODE_REQUIRED_SIGN_IN = REQUEST_CODE_INVALID_ACCOUNT
        /**
         * Every request made here uses this code, and the result handlers ignore any other code.
         */
        const val REQUEST_CODE_GRANT_PERMISSION = 113
    }

    fun interface OnPermissionGranted {
        fun onGranted(permission: String)
    }

    fun interface OnPermissionDenied {
        fun onDenied()
    }

    /**
     * Falls back to the fragment's context; when both references are null, the !! throws
     * NullPointerException.
     */
    private val context: Context
        get() = mActivity ?: mFragment?.requireContext()!!

    /**
     * [grantResults]結果を元に処理
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param granted
     * @param denied
     * @param permissionWithExplainMsgs - Pair(許可権限, 許可権限の説明)
     */
    fun handleResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
        granted: OnPermissionGranted, denied: OnPermissionDenied,
        vararg permissionWithExplainMsgs: Pair<String, Int>
    ) {
        when (requestCode) {
            REQUEST_CODE_GRANT_PERMISSION -> {
                // Assumes grantResults lines up with permissions by index. Empty arrays leave the
                // loop without calling either callback, and each denied permission may open its
                // own dialog.
                for (i in permissions.indices) {
                    when (grantResults[i]) {
                        PackageManager.PERMISSION_GRANTED -> {
                            // Fires once per granted permission, so granting two permissions calls
                            // onGranted twice.
                            granted.onGranted(permissions[i])
                        }
                        else -> {
                            // ユーザーが再度「許可しない & 次回から表示しない」を選択しているか
                            if (shouldShowRationale(permissions[i])) {
                                // A permission with no matching pair gets no dialog and no
                                // callback on this branch.
                                val explain =
                                    permissionWithExplainMsgs.firstOrNull { it.first == permissions[i] }
                                        ?.second
                                if (explain != null) {
                                    mExplainPermissionMsg = explain
                                    showDialogExplainPermission(permissions[i])
                                }
                            } else {
                                // With no rationale to show, asking again may not reach the user,
                                // so this branch points to the settings screen instead.
                                val explain =
                                    permissionWithExplainMsgs.firstOrNull { it.first == permissions[i] }
                                        ?.second
                                if (explain != null) {
                                    mExplainPermissionMsg = explain
                                    // onDenied is not called here; it runs only if the user taps
                                    // Exit in that dialog.
                                    goToSettingForPermission(
                                        explain,
                                        denied
                                    )
                                } else {
                                    // 権限取得できず画面を閉じる
                                    denied.onDenied()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * [grantResults]結果を元に処理
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param granted
     * @param denied
     * @param permissionWithExplainMsgs - Pair(許可権限, 許可権限の説明)
     */
    fun handleResultLocationPermission(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
        granted: OnPermissionGranted, denied: OnPermissionDenied,
        vararg permissionWithExplainMsgs: Pair<String, Int>
    ) {
        when (requestCode) {
            REQUEST_CODE_GRANT_PERMISSION -> {
                for (i in permissions.indices) {
                    when (grantResults[i]) {
                        PackageManager.PERMISSION_GRANTED -> {
                            granted.onGranted(permissions[i])
                        }
                        else -> {
                            // ユーザーが再度「許可しない & 次回から表示しない」を選択しているか
                            if (shouldGoToSettingForPermission) {
                                // Unlike handleResult, opening the settings dialog here stops
                                // processing of the remaining permissions.
                                val explain =
                                    permissionWithExplainMsgs.firstOrNull { it.first == permissions[i] }
                                        ?.second
                                if (explain != null) {
                                    mExplainPermissionMsg = explain
                                    goToSettingForPermission(explain, denied)
                                    return
                                }
                                // 権限取得できず画面を閉じる
                                denied.onDenied()
                                // Without an explanation the denial is reported and later
                                // permissions are still handled, so onDenied can run more than
                                // once.
                                continue
                            }
                            // Coarse is held but this permission was denied, so the whole set is
                            // requested again while the system still asks the user.
                            if (have(Manifest.permission.ACCESS_COARSE_LOCATION) && shouldShowRationale(permissions[i])) {
                                requestPermission(*permissions)
                                // For example, if FINE is denied while the system still asks and
                                // COARSE is granted, both are requested again and the loop goes on
                                // to call onGranted for COARSE.
                                continue
                            }
                            // Reached when coarse location is not held or the system no longer
                            // shows a rationale.
                            val explain =
                                permissionWithExplainMsgs.firstOrNull { it.first == permissions[i] }
                                    ?.second
                            if (explain != null) {
                                mExplainPermissionMsg = explain
                                showDialogExplainPermission(permissions[i])
                            }
                            // Returns even when no explanation was found, so later permissions get
                            // neither callback.
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Not cancelable, so the user leaves only through Settings or Exit. Going to Settings reports
     * nothing to the caller, and the callers here do not use the returned dialog.
     */
    private fun goToSettingForPermission(messageRes: Int, denied: OnPermissionDenied): AlertDialog =
        AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(R.string.title_permission)
            .setMessage(messageRes)
            .setCancelable(false)
            .setPositiveButton(R.string.action_go_to_setting) { _, _ ->
                val intent = Intent().apply {
                    // Opens this app's details page in the system settings, where the user can
                    // turn the permission on by hand.
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", context.packageName, null)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            .setNegativeButton(R.string.action_exit) { _, _ ->
                denied.onDenied()
            }
            .show()

    /**
     * [permission]が許可されているか
     *
     * @param permission
     * @return
     */
    fun have(permission: String): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * [vararg]の権限がすべて許可されているか
     *
     * @param permissionWithExplainMsgs - Pair(許可権限, 許可権限の説明)
     * @return
     */
    fun need(vararg permissionWithExplainMsgs: Pair<String, Int>): Boolean {
        // map is used instead of all so that every missing permission gets its dialog or request.
        // For example, with a held and b missing, b is requested and the result is false. An empty
        // list gives true. Only one request may be in flight, so the requests go out together.
        val toRequest = mutableListOf<String>()
        return permissionWithExplainMsgs.map { (permission, explainMsg) ->
            val have = have(permission)
            if (!have) {
                // A permission the system would still explain gets the dialog instead, and the
                // dialog's OK button requests it separately, so it is left out of the batched
                // request.
                if (shouldShowRationale(permission)) {
                    mExplainPermissionMsg = explainMsg
                    showDialogExplainPermission(permission)
                } else {
                    toRequest.add(permission)
                }
            }
            have
        }.all { it }.also { if (toRequest.isNotEmpty()) requestPermission(*toRequest.toTypedArray()) }
    }

    /**
     * When both the activity and the fragment are null, no request is made. A fragment request
     * delivers its result to that fragment's onRequestPermissionsResult.
     */
    private fun requestPermission(vararg permissions: String) {
        mActivity?.let {
            ActivityCompat.requestPermissions(it, permissions, REQUEST_CODE_GRANT_PERMISSION)
        } ?: kotlin.run {
            mFragment?.let {
                it.requestPermissions(permissions, REQUEST_CODE_GRANT_PERMISSION)
            }
        }
    }

    /**
     * Returns false when neither an activity nor a fragment is set.
     */
    private fun shouldShowRationale(permission: String): Boolean =
        mActivity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
        } ?: kotlin.run {
            mFragment?.shouldShowRequestPermissionRationale(permission)
        } ?: false

    /**
     * Has no negative button and is not cancelable, so the only way out is OK, which asks the
     * system again.
     */
    private fun showDialogExplainPermission(vararg permissions: String) {
        AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(R.string.title_permission)
            .setMessage(mExplainPermissionMsg)
            .setCancelable(false)
            .setPositiveButton(R.string.action_ok) { _, _ ->
                requestPermission(*permissions)
                // The cast gives null for any other activity or when only a fragment is set, and
                // the call is then skipped.
                if (mExplainPermissionMsg == R.string.connect_remote_select_type_permission_explain_location) {
                    val activity = mActivity as? ConnectRemoteSelectTypeActivity
                    activity?.saveShouldGoToSettingForPermission()
                }
            }
            .show()
    }
}
