/*
 * Lets the user pick a remote model (the rex3 or rex4 layout) and then a connection method, QR
 * code or SSID. Once permissions and the location service allow it, it opens the matching next
 * screen. A tap on a method stores the pending kind in mViewModel.requestPermissionType and asks
 * permissionHandler.need. If need returns true, it goes on to checkPermission, which either
 * navigates or asks for location to be turned on. Permission results and onResume both come back
 * through onGranted, which checks the held permissions for the pending kind before calling
 * checkPermission. onGranted, onDenied and checkPermission each reset the pending kind to NONE.
 */
package jp.co.zalralor.iot.droom.features.connectremote

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.MenuItem

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.base.permission.PermissionHandler
import jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm.ConnectRemoteConfirmActivity
import jp.co.zalralor.iot.droom.features.connectremote.scanqrcode.ConnectRemoteScanQRCodeActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.notification.NotificationActivity
import jp.co.zalralor.iot.droom.features.settings.SettingsActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.hide
import jp.co.zalralor.iot.droom.utils.hideViews
import jp.co.zalralor.iot.droom.utils.rootTo

import kotlinx.android.synthetic.main.activity_connect_remote_select_type.*

class ConnectRemoteSelectTypeActivity : ViewModelActivity<ConnectRemoteSelectTypeViewModel>(),
    PermissionHandler.OnPermissionGranted,
    PermissionHandler.OnPermissionDenied {

    // Created at construction with this activity. All need, have and handleResult calls below go
    // through this one instance, and its shouldGoToSettingForPermission flag is refreshed from the
    // view model before each check.
    val permissionHandler = PermissionHandler(this)

    override fun viewModelClass() = ConnectRemoteSelectTypeViewModel::class

    // The pending kind decides how results are routed. QR code results are split into camera and
    // location parts, SSID results go to the location handler as they are, and with NONE the
    // result falls through to the base class. Both handlers report back to this activity's
    // onGranted and onDenied.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (mViewModel.requestPermissionType) {
            RequestPermissionType.QRCODE -> {
                handleRequestPermissionsForQRCodeScanConnectType(requestCode, permissions, grantResults, this, this)
            }
            RequestPermissionType.SCANSSID -> {
                handleRequestPermissionsForSSIDConnectType(requestCode, permissions, grantResults, this, this)
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_remote_select_type)
        hideViews(ivLocation, tvRoomName)
        setupToolbar(toolbar, R.string.setting_action_multi_remote)
        initButton()
        // mRoomNameObserver is a property initialized at construction, so it already exists when
        // onCreate runs.
        mViewModel.roomName.observe(this, mRoomNameObserver)
        mViewModel.isRegisterForHome.observe(this, SafeObserver { registerFromHome ->
            setupToolbarWithState(registerFromHome)
        })
        mViewModel.handleIntent(intent)
        lnSkipLinking.gone(!mViewModel.canSkip)
        // Skipping stores the choice and restarts at HomeActivity with an empty room list and no
        // room position, unlike goHome.
        lnSkipLinking.setOnClickListener {
            mViewModel.saveSkipIRRemote()
            val bundle = Bundle().apply {
                putParcelableArrayList("extra_list_room", ArrayList<Parcelable>())
            }
            rootTo(HomeActivity::class, bundle)
        }
        iclToolbar.gone(false)
    }

    override fun onEvent() {
        clQrCode.setOnClickListener {
            // When need returns false the tap stops here. The pending kind it recorded lets
            // onRequestPermissionsResult or onResume carry the flow on through onGranted.
            if (!havePermissionsForQRCodeScanConnectType()) {
                return@setOnClickListener
            }
            checkPermission()
        }

        clSSID.setOnClickListener {
            if (!havePermissionsForSSIDConnectType()) {
                return@setOnClickListener
            }
            checkPermission()
        }
        ivSetting.setOnClickListener {
            goTo(SettingsActivity::class)
        }
        ivNotification.setOnClickListener {
            goTo(NotificationActivity::class)
        }

        // Picking a model enables both connect methods, which initButton left disabled, and keeps
        // exactly one model layout selected. The WFIREX3/WFIREX4 choice later reads that
        // selection.
        layout_rex3.setOnClickListener {
            clQrCode.isEnabled = true
            clSSID.isEnabled = true
            layout_rex3.isSelected = true
            layout_rex4.isSelected = false
        }

        layout_rex4.setOnClickListener {
            clQrCode.isEnabled = true
            clSSID.isEnabled = true
            layout_rex3.isSelected = false
            layout_rex4.isSelected = true
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow mirrors onBackPressed. Opened during registration from home and not
            // from settings, it rebuilds HomeActivity; otherwise it just goes back. A null
            // isRegisterForHome counts as false.
            if (mViewModel.isRegisterForHome.value == true && !mViewModel.isFromSetting) {
                goHome()
            } else {
                goBack()
            }
            return true
        }
        return false
    }

    override fun onBackPressed() {
        if (mViewModel.isRegisterForHome.value == true && !mViewModel.isFromSetting) {
            goHome()
        } else {
            super.onBackPressed()
        }
    }

    // Restarts at HomeActivity with the view model's rooms and the previous room position. If
    // rooms is not an ArrayList, the safe cast yields null and the extra holds null.
    fun goHome() {
        val bundle = Bundle().apply {
            putParcelableArrayList("extra_list_room", mViewModel.rooms as? ArrayList)
            putInt("extra_position_room", mViewModel.prevPositionRoomRegister)
        }
        rootTo(HomeActivity::class, bundle)
    }

    // Clears the pending kind before leaving, so onResume on return skips onGranted's checks. The
    // model is WFIREX3 only when rex3 is selected; because the method buttons are enabled only
    // after a model tap, any other case here means rex4.
    fun scanQRCode() {
        mViewModel.requestPermissionType = RequestPermissionType.NONE
        val bundle = Bundle().apply {
            putBoolean("extra_from_home", mViewModel.isRegisterForHome.value ?: false)
            putString("extra_args", if (layout_rex3.isSelected) "WFIREX3" else "WFIREX4")
            putParcelableArrayList("extra_list_room", mViewModel.rooms as? ArrayList)
        }
        goTo(ConnectRemoteScanQRCodeActivity::class, bundle)
    }

    // A received room name switches to the room toolbar state, hides the settings icon and shows
    // the name.
    val mRoomNameObserver = SafeObserver<String> {
        setupToolbarWithState(true)
        ivSetting.hide()
        tvRoomName.text = it
    }

    // The two toolbars always get opposite arguments, so a call never leaves both in the same
    // state.
    fun setupToolbarWithState(isIRConnectAfterRegisterForHome: Boolean) {
        iclToolbar.gone(isIRConnectAfterRegisterForHome)
        lnSettingToolbar.gone(!isIRConnectAfterRegisterForHome)
    }

    // Starts with no model chosen, so both connect methods stay disabled until rex3 or rex4 is
    // tapped.
    fun initButton() {
        clQrCode.isEnabled = false
        clSSID.isEnabled = false
        layout_rex3.isSelected = false
        layout_rex4.isSelected = false
    }

    override fun onResume() {
        super.onResume()
        // Re-runs the pending-kind check on every resume, for example after the permission dialog
        // or the settings app. onGranted ignores the empty permission name, and with NONE pending
        // it only resets to NONE.
        onGranted("")
    }

    // Filters grantResults by index against permissions, so each part stays aligned with its
    // names. Example: permissions [FINE, COARSE, CAMERA] with grants [0, 0, -1] give [CAMERA] with
    // [-1] to handleResult and [FINE, COARSE] with [0, 0] to handleResultLocationPermission.
    fun handleRequestPermissionsForQRCodeScanConnectType(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        onPermissionGranted: PermissionHandler.OnPermissionGranted,
        onPermissionDenied: PermissionHandler.OnPermissionDenied
    ) {
        permissions.filter {
            it == Manifest.permission.CAMERA
        }.toTypedArray().also {
            permissionHandler.handleResult(
                requestCode, it, grantResults.filterIndexed { i, _ -> permissions[i] == Manifest.permission.CAMERA }.toIntArray(),
                onPermissionGranted, onPermissionDenied,
                Manifest.permission.CAMERA to R.string.connect_remote_select_type_permission_explain_camera
            )
        }
        // Every camera entry is skipped, with its result, so each permission keeps its own result
        permissions.filterNot {
            it == Manifest.permission.CAMERA
        }.toTypedArray().also {
            permissionHandler.handleResultLocationPermission(
                requestCode, it, grantResults.filterIndexed { i, _ -> permissions[i] != Manifest.permission.CAMERA }.toIntArray(),
                onPermissionGranted, onPermissionDenied,
                Manifest.permission.ACCESS_FINE_LOCATION to R.string.connect_remote_select_type_permission_explain_location,
                Manifest.permission.ACCESS_COARSE_LOCATION to R.string.connect_remote_select_type_permission_explain_location
            )
        }
    }

    // SSID needs only location, so the whole result goes to the location handler unchanged.
    fun handleRequestPermissionsForSSIDConnectType(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        onPermissionGranted: PermissionHandler.OnPermissionGranted,
        onPermissionDenied: PermissionHandler.OnPermissionDenied
    ) {

        permissionHandler.handleResultLocationPermission(
            requestCode, permissions, grantResults, onPermissionGranted, onPermissionDenied,
            Manifest.permission.ACCESS_FINE_LOCATION to R.string.connect_remote_select_type_permission_explain_location,
            Manifest.permission.ACCESS_COARSE_LOCATION to R.string.connect_remote_select_type_permission_explain_location
        )
    }

    // Records QRCODE as pending before asking, so the result handler and onGranted know which flow
    // to continue. Asks for fine location, coarse location and camera, each paired with its
    // explanation text.
    fun havePermissionsForQRCodeScanConnectType(): Boolean {
        mViewModel.requestPermissionType = RequestPermissionType.QRCODE
        permissionHandler.shouldGoToSettingForPermission = mViewModel.shouldGoToSettingForPermission
        return permissionHandler.need(
            Manifest.permission.ACCESS_FINE_LOCATION to R.string.connect_remote_select_type_permission_explain_location,
            Manifest.permission.ACCESS_COARSE_LOCATION to R.string.connect_remote_select_type_permission_explain_location,
            Manifest.permission.CAMERA to R.string.connect_remote_select_type_permission_explain_camera
        )
    }

    // Same as the QR code check, but with SCANSSID pending and location permissions only.
    fun havePermissionsForSSIDConnectType(): Boolean {
        mViewModel.requestPermissionType = RequestPermissionType.SCANSSID
        permissionHandler.shouldGoToSettingForPermission = mViewModel.shouldGoToSettingForPermission
        return permissionHandler.need(
            Manifest.permission.ACCESS_FINE_LOCATION to R.string.connect_remote_select_type_permission_explain_location,
            Manifest.permission.ACCESS_COARSE_LOCATION to R.string.connect_remote_select_type_permission_explain_location
        )
    }

    override fun onGranted(permission: String) {
        when (mViewModel.requestPermissionType) {
            RequestPermissionType.QRCODE -> {
                // QR code needs both camera and fine location held; coarse location alone is not
                // enough. SSID below needs only fine location.
                if (permissionHandler.have(Manifest.permission.CAMERA) &&
                    permissionHandler.have(Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    checkPermission()
                }
            }
            RequestPermissionType.SCANSSID -> {
                if (permissionHandler.have(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    checkPermission()
                }
            }
            else -> {
            }
        }
        // Reset whether or not the permissions were held, so a later onResume does nothing until a
        // new tap.
        mViewModel.requestPermissionType = RequestPermissionType.NONE
    }

    override fun onDenied() {
        // Clearing the pending kind stops onResume from retrying the denied flow.
        mViewModel.requestPermissionType = RequestPermissionType.NONE
    }

    // Persists the flag through the view model; the havePermissions methods copy it into
    // permissionHandler on the next tap.
    fun saveShouldGoToSettingForPermission() {
        mViewModel.saveShouldGoToSettingForPermission()
    }

    // With the location service on, it opens the confirm screen for SSID or scanQRCode for QR
    // code, and NONE does nothing. With it off, a dialog that cannot be cancelled offers location
    // settings or exit, and exit only closes it.
    fun checkPermission() {
        if (mViewModel.isLocationServiceTurnOn()) {
            // The second slot is null; the whole Pair is passed as a Serializable extra.
            val args = Pair(if (layout_rex3.isSelected) "WFIREX3" else "WFIREX4", null)
            when (mViewModel.requestPermissionType) {
                RequestPermissionType.SCANSSID -> {
                    val bundle = Bundle().apply {
                        putSerializable("extra_args", args)
                        putBoolean("extra_from_home", mViewModel.isRegisterForHome.value ?: false)
                        putParcelableArrayList("extra_list_room", mViewModel.rooms as? ArrayList)
                    }
                    goTo(ConnectRemoteConfirmActivity::class, bundle)
                }

                RequestPermissionType.QRCODE -> {
                    scanQRCode()
                }

                else -> {
                }
            }
        } else {
            val dialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            dialog.setTitle(R.string.connect_remote_select_type_enable_location_title)
                .setMessage(R.string.connect_remote_select_type_permission_explain_location_service_must_turn_on)
                .setCancelable(false)
                .setPositiveButton(R.string.connect_remote_select_type_go_to_location_setting) { _, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(R.string.action_exit) { _, _ ->
                }
                .show()
        }
        // Runs on both branches. After returning from location settings, onResume finds NONE and
        // does not continue; the user must tap the method again.
        mViewModel.requestPermissionType = RequestPermissionType.NONE
    }
}
