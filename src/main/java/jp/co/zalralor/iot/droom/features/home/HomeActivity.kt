/*
 * Runs the home screen: a tabbed ViewPager whose contents, tab states, loading, errors and
 * navigation all come from HomeViewModel through LiveData observers. onCreate builds the pager and
 * tabs and subscribes the observers. On runs after the first, it also asks for permissions.
 * onEvent wires the pager to the tabs and sets up the toolbar and room-picker clicks, then starts
 * a chain of a Google Home tutorial and then a server dialog. Permission results go through
 * EasyPermissions into onPermissionsGranted and onPermissionsDenied, which start location
 * tracking, check firmware or send the user to system settings. A view-model flag lets onResume
 * pick up again after such a settings visit.
 */
package jp.co.zalralor.iot.droom.features.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.SparseBooleanArray
import android.view.Window

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.common.controls.HRButton
import jp.co.zalralor.iot.droom.data.Dialog
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.BaseTabLayout
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.home.electricityconsumption.ElectricityConsumptionActivity
import jp.co.zalralor.iot.droom.features.notification.NotificationActivity
import jp.co.zalralor.iot.droom.features.settings.SettingsActivity
import jp.co.zalralor.iot.droom.features.trackingservice.TrackingLocationService
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.goForResult
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.launchGooglePlayStore
import jp.co.zalralor.iot.droom.utils.observeOnceNotIncludeNull
import jp.co.zalralor.iot.droom.utils.openBrowser
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.presence
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.showSnackBar
import jp.co.zalralor.iot.droom.utils.visible

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.dialog_change_room.view.*
import kotlinx.android.synthetic.main.layout_dialog_google_home_tut_1.view.*
import kotlinx.android.synthetic.main.layout_dialog_google_home_tut_2.view.*
import kotlinx.android.synthetic.main.layout_dialog_loccation.view.btn_accept
import kotlinx.android.synthetic.main.layout_dialog_loccation.view.btn_deny
import kotlinx.android.synthetic.main.layout_dialog_notify.view.*

import kotlin.reflect.KClass

import pub.devrel.easypermissions.EasyPermissions

/**
 * mViewModel comes from ViewModelActivity and is typed by viewModelClass(). PermissionCallbacks
 * lets EasyPermissions route results back into onPermissionsGranted and onPermissionsDenied.
 */
@SuppressLint("CheckResult")
class HomeActivity : ViewModelActivity<HomeViewModel>(), BaseTabLayout,
    EasyPermissions.PermissionCallbacks {

    /**
     * Built on the first showDialogUpdateFirmware call and kept afterwards, so later firmware
     * events reuse one instance instead of stacking dialogs.
     */
    var mDialogUpdate: AlertDialog? = null
    /**
     * Cached the same way by showDialogUpdateWifi.
     */
    var mDialogWifiUpdate: AlertDialog? = null
    /**
     * Cached the same way by showDialogGooglePlayStoreSleepApp.
     */
    var mDialogSleepApp: AlertDialog? = null

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mHomePagerAdapter: HomePagerAdapter

    /**
     * Pending choice in the room-picker sheet. It is copied from positionRoomRegister when the
     * sheet opens and changed by the list listener. The view model only receives it when OK is
     * pressed, so dismissing the sheet discards it.
     */
    private var mPositionRoomSelect = 0

    /**
     * The emitted list itself is ignored; the name is re-read from the view model on every rooms
     * change.
     */
    private val mRoomObserver = SafeObserver<List<Room>> {
        tvRoomName.text = mViewModel.getRoomName()
    }

    /**
     * Applies per-tab booleans from tabStates to the tab views through BaseTabLayout.
     */
    private val mTabStatesObserver = SafeObserver<SparseBooleanArray> {
        updateTabsState(tabs, it)
    }

    /**
     * Same as above, but for the registered state of each tab.
     */
    private val mTabStatesRegisterObserver = SafeObserver<SparseBooleanArray> {
        updateRegisterState(tabs, it)
    }

    /**
     * Setting currentItem fires onPageSelected when the page changes. Tab switches driven by the
     * view model therefore also run the electricity and air-condition side effects.
     */
    private val mCurrentTabObserver = SafeObserver<Number> { index ->
        vpContainer.currentItem = index.toInt()
    }

    /**
     * The progress bar and the loading container are always shown and hidden together.
     */
    private val mLoadingObserver = SafeObserver<Boolean> {
        pbLoading.visible(it)
        clLoading.visible(it)
    }

    /**
     * A plain Observer, unlike the others. A snack bar appears only when presence() returns a
     * non-null message, so values it maps to null show nothing.
     */
    private val mErrorObserver = Observer<String> {
        it.presence()?.let { message ->
            vpContainer.showSnackBar(message)
        }
    }

    /**
     * true picks the success text and false picks the error text. Both go to the same one-off
     * result dialog.
     */
    private val mResultUpdateObserver = SafeObserver<Boolean> {
        showDialogResultUpdate(getString(if (it) R.string.home_dialog_update_success else R.string.home_dialog_update_error))
    }

    /**
     * The emitted value is not read: any emission, true or false, opens the firmware update
     * dialog.
     */
    private val mNewFirmwareObserver = SafeObserver<Boolean> {
        showDialogUpdateFirmware()
    }

    /**
     * resolveActivityInfo with MATCH_DEFAULT_ONLY checks that an installed app can take the
     * intent. This avoids the ActivityNotFoundException startActivity would throw, and offers the
     * store instead. onLaunchedSleepApp is reported before the launch.
     */
    private val mLaunchAppSleepObserver = SafeObserver<Intent> {
        if (it.resolveActivityInfo(packageManager, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            mViewModel.onLaunchedSleepApp()
            startActivity(it)
        } else {
            showDialogGooglePlayStoreSleepApp()
        }
    }
    /**
     * The pair holds the target activity class and an optional bundle of extras.
     */
    private val nextScreenObserver =
        SafeObserver<Pair<KClass<*>, Bundle?>> { p -> goTo(kClass = p.first, bundle = p.second) }

    /**
     * Register-IR navigation always goes to ConnectRemoteSelectTypeActivity through rootTo,
     * carrying the view model's bundle.
     */
    private val registerIRObserver =
        SafeObserver<Bundle> { bundle -> rootTo(ConnectRemoteSelectTypeActivity::class, bundle) }

    /**
     * A relative imageUrl is prefixed with a fixed base address, and a null one hides the image.
     * The Open button appears only when url is non-null. Tapping it opens that url in a browser.
     */
    private val serverDialogObserver = SafeObserver<Dialog> {
        showNotifyDialog(
            it.title,
            it.message,
            if (it.imageUrl == null) null else "https://service.example/" + it.imageUrl,
            it.url != null
        ) { it.url?.let { openWebBrowser(it) } }
    }

    /**
     * Tells ViewModelActivity which view model class to create for mViewModel.
     */
    override fun viewModelClass() = HomeViewModel::class

    /**
     * setContentView must run before any synthetic view is touched. The adapter, initTabLayout and
     * every getRealIndex call all receive the same powerWebViewIsShow flag, so page positions and
     * tab positions agree.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar as Toolbar)
        mHomePagerAdapter =
            HomePagerAdapter(supportFragmentManager, mViewModel.powerWebViewIsShow)

        vpContainer.adapter = mHomePagerAdapter
        // Keeps up to three pages on each side of the current one alive, so fragments of nearby
        // tabs are not destroyed when switching.
        vpContainer.offscreenPageLimit = 3

        vpContainer.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Tab positions shift with powerWebViewIsShow, so both checks go through getRealIndex.
            // When the flag is false, the first branch can never match and the electricity page is
            // treated as an ordinary page.
            override fun onPageSelected(position: Int) {
                when {
                    mViewModel.powerWebViewIsShow && Tab.ELECTRICITY.getRealIndex(mViewModel.powerWebViewIsShow) == position -> {
                        // Electricity is selected
                        // Power web view is shown
                        mViewModel.onPowerWebViewLaunched()
                        // getRoomsBundle may return null, and an empty bundle is used then.
                        // extra_from_home tells the electricity screen it was opened from here.
                        val bundle = mViewModel.getRoomsBundle() ?: Bundle()
                        bundle.putBoolean("extra_from_home", true)
                        // Request code 313 is matched in onActivityResult, which passes the
                        // returned data to handleIntent.
                        goForResult(
                            kClass = ElectricityConsumptionActivity::class,
                            requestCode = 313,
                            bundle = bundle
                        )
                    }
                    Tab.AIR_CONDITION.getRealIndex(mViewModel.powerWebViewIsShow) == position -> {
                        // Each time the air-condition page is selected, the latest state of the
                        // room's air-condition device is fetched again.
                        mViewModel.fetchLatestHomeElectronic(mViewModel.getHomeElectronicId(DeviceType.AIR_CONDITION))
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
        })

        // initTabLayout comes from BaseTabLayout and gets the same flag as the adapter.
        initTabLayout(tabs, mViewModel.powerWebViewIsShow)

        // Subscribing after the adapter and tabs exist matters, because the observers write to
        // tabs and vpContainer straight away.
        subscribeObserver()

        // On the first run this is skipped. The tutorial path asks for permissions later, through
        // showBackgroundLocationDialog.
        if (mViewModel.isSeenShowGoogleHome()) {
            requestPermission()
        }
    }

    override fun onEvent() {
        // Together with the tab listener added below, this links pager and tabs both ways, so
        // swipes and tab taps stay in sync.
        vpContainer.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        mViewModel.handleIntent(intent)
        // A question notification's link opens as the notification detail screen opens it.
        intent.getBundleExtra("extra_args")?.getString("extra_question_notification_url")?.let {
            // ActivityNotFoundException is swallowed when no browser can open the link, so the
            // home screen still opens.
            try {
                openBrowser(it)
            } catch (e: ActivityNotFoundException) {
                // Cant open a suitable browser, do nothing.
            }
        }
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(vpContainer))
        // The rooms bundle is read before onGoToSetting is reported, then handed to
        // SettingsActivity.
        ivSetting.setOnClickListener {
            val bundle = mViewModel.getRoomsBundle()
            mViewModel.onGoToSetting()
            goTo(
                SettingsActivity::class, bundle = bundle
            )
        }

        // The notification screen receives the same rooms bundle as settings.
        ivNotification.setOnClickListener {
            goTo(NotificationActivity::class, bundle = mViewModel.getRoomsBundle())
        }

        // Opens a bottom sheet listing the registered room names, with the current room
        // preselected.
        lnLocation.setOnClickListener {
            mPositionRoomSelect = mViewModel.positionRoomRegister
            val view = layoutInflater.inflate(R.layout.dialog_change_room, null)
            view.lvChangeRoom.setItems(mViewModel.listRoomRegister.map { it.first })
            view.lvChangeRoom.setInitPosition(mViewModel.positionRoomRegister)
            view.lvChangeRoom.setListener { p -> mPositionRoomSelect = p }
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)
            dialog.show()
            // The old position is captured first. The new one is written and saved. If the next
            // screen is connect-remote-select-type, the old position is saved back and register IR
            // runs for it. Example: from room 0 the user picks 2; 2 is saved, then 0 is restored
            // and handleRegisterIR(0) runs. Otherwise the home screen restarts with room 2.
            view.btOK.setOnClickListener {
                val position = mViewModel.positionRoomRegister
                mViewModel.positionRoomRegister = mPositionRoomSelect
                mViewModel.saveSettingPositionRoom()
                if (mViewModel.isNextScreenConnectRemoteSelectType()) {
                    mViewModel.saveSettingPositionRoom(position)
                    mViewModel.handleRegisterIR(position)
                } else {
                    // Falls back to an empty name when the rooms LiveData holds no value.
                    val name = mViewModel.rooms.value?.get(mPositionRoomSelect)?.roomName
                        ?: ""
                    mViewModel.onChangedRoom(name)

                    val bundle = Bundle()
                    bundle.putParcelableArrayList(
                        "extra_list_room",
                        mViewModel.rooms.value as? ArrayList<Room>
                    )
                    bundle.putInt("extra_position_room", mViewModel.positionRoomRegister)
                    // The home screen is restarted with the room list and the newly chosen
                    // position as extras.
                    rootTo(HomeActivity::class, bundle)
                }
                dialog.dismiss()
            }
        }

        // Either shows the tutorial or goes straight to the server dialog; see showGoogleHomeTut1.
        showGoogleHomeTut1()
    }

    override fun onResume() {
        super.onResume()
        // When checkSettingChooseRoom accepts the intent, the screen restarts with the rooms and
        // current position, in the same way as the room picker does.
        if (mViewModel.checkSettingChooseRoom(intent)) {
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                "extra_list_room",
                mViewModel.rooms.value as? ArrayList<Room>
            )
            bundle.putInt("extra_position_room", mViewModel.positionRoomRegister)
            rootTo(HomeActivity::class, bundle)
        }

        // The flag is set by openPermissionSetting. On return from app settings, the permission
        // request is repeated and tracking starts if any location permission is now held. Clearing
        // the flag keeps this to a single resume.
        if (mViewModel.shouldRequestNotificationOrStoragePermission) {
            showNotificationOrStoragePermission()
            handleStartTrackingLocationService()
            mViewModel.shouldRequestNotificationOrStoragePermission = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so firmware is checked again each time the screen becomes visible.
        checkFirmwaresWhenRoomsAvailable()
    }

    override fun onPause() {
        super.onPause()
        // clearMode runs on every pause.
        mViewModel.clearMode()
    }

    /**
     * All observers are bound to this activity's lifecycle. They receive values only while it is
     * at least started and are removed when it is destroyed.
     */
    fun subscribeObserver() {
        mViewModel.rooms.observe(this, mRoomObserver)
        mViewModel.tabStates.observe(this, mTabStatesObserver)
        mViewModel.currentTab.observe(this, mCurrentTabObserver)
        mViewModel.error.observe(this, mErrorObserver)
        mViewModel.loading.observe(this, mLoadingObserver)
        mViewModel.registerStates.observe(this, mTabStatesRegisterObserver)
        mViewModel.loadingUpdateFirmware.observe(this, SafeObserver {
            pbUpdate.visible(it)
        })
        mViewModel.isUpdateFirmwareSuccess.observe(this, mResultUpdateObserver)
        mViewModel.isNewFirmware.observe(this, mNewFirmwareObserver)
        mViewModel.showDialogUpdateWifi.observe(this, SafeObserver {
            showDialogUpdateWifi()
        })
        mViewModel.sleepAppLauncher.observe(this, mLaunchAppSleepObserver)
        mViewModel.nextScreen.observe(this, nextScreenObserver)
        mViewModel.registerIRScreen.observe(this, registerIRObserver)
        mViewModel.serverDialog.observe(this, serverDialogObserver)
    }

    /**
     * Unlike the update dialogs, a new result dialog is built on every call. The OK button only
     * closes it.
     */
    fun showDialogResultUpdate(result: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(result)
        builder.setPositiveButton(getString(R.string.action_ok)) { _, _ ->
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Offers to install the sleep app from the Play Store when no installed app can take its
     * launch intent.
     */
    fun showDialogGooglePlayStoreSleepApp() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(getString(R.string.home_dialog_sleep_app_gp_store_title))
        builder.setPositiveButton(getString(R.string.home_dialog_sleep_app_gp_store_download)) { _, _ ->
            launchGooglePlayStore("jp.co.zalralor.iot.droom.sleep")
        }
        builder.setNegativeButton(getString(R.string.action_exit)) { _, _ -> }

        // The dialog is built only on the first call and kept in mDialogSleepApp. Later calls reuse
        // it, and it is shown only when not already showing, so repeated events never stack
        // dialogs.
        if (mDialogSleepApp == null) mDialogSleepApp = builder.create()
        if (mDialogSleepApp?.isShowing == false) {
            mDialogSleepApp?.show()
        }
    }

    /**
     * The builder is built on every call, but only the first call's dialog is kept. Confirming
     * runs updateFirmware, and Cancel just closes the dialog.
     */
    fun showDialogUpdateFirmware() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(getString(R.string.home_dialog_title_update))
        builder.setPositiveButton(getString(R.string.home_dialog_update)) { dialog, _ ->
            mViewModel.updateFirmware()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        if (mDialogUpdate == null) mDialogUpdate = builder.create()
        if (mDialogUpdate?.isShowing == false) {
            mDialogUpdate?.show()
        }
    }

    /**
     * Same caching pattern as the firmware dialog. Confirming runs updateWifi instead.
     */
    fun showDialogUpdateWifi() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(getString(R.string.home_dialog_title_update))
        builder.setPositiveButton(getString(R.string.home_dialog_update)) { dialog, _ ->
            mViewModel.updateWifi()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        if (mDialogWifiUpdate == null) mDialogWifiUpdate = builder.create()
        if (mDialogWifiUpdate?.isShowing == false) {
            mDialogWifiUpdate?.show()
        }
    }

    /**
     * Skipped when the tutorial was already seen and the extra_setting_google_home extra is false;
     * the server dialog is checked instead. Example: seen=true with extra=true still replays it.
     */
    fun showGoogleHomeTut1() {
        val setting = intent.getBooleanExtra("extra_setting_google_home", false)
        if (mViewModel.isSeenShowGoogleHome() && !setting) {
            checkServerDialog()
            return
        }
        val dialog = AlertDialog.Builder(this, R.style.CustomGoogleHomeDialog).create()
        val v = dialog.layoutInflater.inflate(R.layout.layout_dialog_google_home_tut_1, null)
        // requestWindowFeature must be called before the dialog is shown, because that is when its
        // content gets installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(v)
        // Only taps outside are blocked. Back can still cancel, since setCancelable is left
        // unchanged.
        dialog.setCanceledOnTouchOutside(false)
        v.btnTut1Next.setOnClickListener {
            dialog.dismiss()
            showGoogleHomeTut2()
        }
        dialog.show()
    }

    fun showGoogleHomeTut2() {
        val dialog = AlertDialog.Builder(this, R.style.CustomGoogleHomeDialog).create()
        val v = dialog.layoutInflater.inflate(R.layout.layout_dialog_google_home_tut_2, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(v)
        dialog.setCanceledOnTouchOutside(false)
        // isSeenShowGoogleHome is read before seenGoogleHomeTutorial marks it. So the
        // background-location dialog appears only on the first completion, not on a replay. The
        // server dialog is checked either way.
        v.btnTut2Next.setOnClickListener {
            dialog.dismiss()
            if (!mViewModel.isSeenShowGoogleHome()) {
                showBackgroundLocationDialog()
            }
            mViewModel.seenGoogleHomeTutorial()
            checkServerDialog()
        }
        dialog.show()
    }

    /**
     * Shared by denied location permissions (opens app settings) and a disabled location service
     * (opens location settings). Deny always falls back to the notification or storage request.
     */
    fun showLocationDialog(onAccept: () -> Unit) {
        val dialog = AlertDialog.Builder(this, R.style.CustomNotifyDialog).create()
        val v = dialog.layoutInflater.inflate(R.layout.layout_dialog_loccation, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(v)
        dialog.setCanceledOnTouchOutside(false)
        v.btn_accept.setOnClickListener {
            onAccept()
            dialog.dismiss()
        }
        v.btn_deny.setOnClickListener {
            showNotificationOrStoragePermission()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Explains background location before the system prompt. Accept is the only button, and it
     * leads to requestPermission.
     */
    fun showBackgroundLocationDialog() {
        val dialog = AlertDialog.Builder(this, R.style.CustomDialog).create()
        val v =
            dialog.layoutInflater.inflate(R.layout.layout_dialog_access_location_background, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(v)
        dialog.setCanceledOnTouchOutside(false)
        v.findViewById<HRButton>(R.id.btn_accept).setOnClickListener {
            dialog.dismiss()
            requestPermission()
        }
        dialog.show()
    }

    /**
     * The Open link and its divider are shown or hidden together by showOpen.
     */
    fun showNotifyDialog(
        title: String?, message: String?, imageUrl: String?,
        showOpen: Boolean, onOpen: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(this, R.style.CustomNotifyDialog).create()
        val v = dialog.layoutInflater.inflate(R.layout.layout_dialog_notify, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(v)

        if (!showOpen) {
            v.tv_open.gone(true)
            v.view_vertical.gone(true)
        } else {
            v.tv_open.visible(true)
            v.view_vertical.visible(true)
        }

        if (imageUrl == null) {
            v.iv_notification.gone(true)
        } else {
            v.iv_notification.visible(true)
            // Glide loads the image asynchronously into the view.
            Glide.with(v.context).load(imageUrl).into(v.iv_notification)
        }
        v.tv_title.text = title
        v.tv_content.text = message
        v.tv_exit.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed before onOpen runs, so it is already closing when the browser
        // opens.
        v.tv_open.setOnClickListener {
            dialog.dismiss()
            onOpen()
        }

        dialog.show()

    }

    fun showNotificationOrStoragePermission() {
        // A request is made only when none of the three permissions is held; holding any one of
        // them skips it.
        if (!EasyPermissions.hasPermissions(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            && !EasyPermissions.hasPermissions(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            )
            && !EasyPermissions.hasPermissions(
                this,
                Manifest.permission.NEARBY_WIFI_DEVICES
            )
        ) {
            // API 33 and later asks for notifications and nearby Wi-Fi under code 1. Older
            // versions ask for storage under code 2. A storage grant then reaches
            // onPermissionsGranted and starts the Wi-Fi firmware check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.request_storage_permission),
                    1,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.NEARBY_WIFI_DEVICES
                )
            } else {
                EasyPermissions.requestPermissions(
                    this, getString(R.string.request_storage_permission),
                    2,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Forwarding to EasyPermissions is what makes it call onPermissionsGranted and
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only code 2, the code requestPermission and the pre-33 storage request use, is handled;
        // perms holds only what was granted.
        if (requestCode == 2) {
            if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Fetch wifi firmware once rooms are available
                checkWifiFirmwareWhenRoomsAvailable()
            }

            // location permissions are checked only up to Android 10
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                        && perms.containsAll(
                    listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    )
                ))
                        ||
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                && perms.containsAll(
                            listOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        ))
            ) {
                // start location service
                startLocationService()
                // check location service is enabled in Settings
                checkLocationIsEnable()
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A denial of any location permission under code 2 shows the location dialog. Its accept
        // button opens this app's settings page.
        if (requestCode == 2 &&
            (perms.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ||
                    perms.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
        ) {
            showLocationDialog {
                openPermissionSetting()
            }
        }
    }

    fun openPermissionSetting() {
        // The flag is set before leaving, so onResume repeats the permission request when the user
        // comes back.
        mViewModel.shouldRequestNotificationOrStoragePermission = true
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A package: URI built from packageName opens the details page of this app specifically.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    fun openWebBrowser(
        url: String
    ) {
        // Uri.parse does no checking, so the url is handed as-is to whatever app handles
        // ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Requests storage and location permissions; the set depends on the API level.
     */
    fun requestPermission() {
        // Every branch uses code 2, so results reach the code-2 handling in the callbacks.
        // Background location is requested only on API 29 and later, and nearby Wi-Fi only on 33
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            EasyPermissions.requestPermissions(
                this, getString(R.string.request_storage_permission),
                2,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            EasyPermissions.requestPermissions(
                this, getString(R.string.request_storage_permission),
                2,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            EasyPermissions.requestPermissions(
                this, getString(R.string.request_storage_permission),
                2,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }

    fun startLocationService() {
        // ContextCompat uses startForegroundService on API 26 and later, and startService below
        // that.
        ContextCompat.startForegroundService(
            this,
            Intent(this, TrackingLocationService::class.java)
        )
    }

    fun checkFirmwaresWhenRoomsAvailable() {
        // Fetch Hr Firmware if rooms data are available
        if (mViewModel.rooms.value.isNullOrEmpty()) {
            mViewModel.rooms.observeOnceNotIncludeNull(this, SafeObserver {
                // available
                if (!mViewModel.rooms.value.isNullOrEmpty()) {
                    mViewModel.checkFirmwares()
                }
            })
        } else {
            mViewModel.checkFirmwares()
        }
    }

    fun checkLocationIsEnable() {
        // When isLocationServiceTurnOn is false, the location dialog's accept button opens the
        // system location settings.
        if (!mViewModel.isLocationServiceTurnOn()) {
            showLocationDialog {
                // open location service setting
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
    }

    fun checkWifiFirmwareWhenRoomsAvailable() {
        // Fetch wifi firmware if rooms data are available
        if (mViewModel.rooms.value.isNullOrEmpty()) {
            mViewModel.rooms.observeOnceNotIncludeNull(this, SafeObserver {
                // available
                if (!mViewModel.rooms.value.isNullOrEmpty()) {
                    mViewModel.checkWifiFirmware()
                }
            })
        } else {
            mViewModel.checkWifiFirmware()
        }
    }

    fun checkServerDialog() {
        // The result comes back through the serverDialog LiveData and is shown by
        // serverDialogObserver.
        mViewModel.getDialog()
    }

    fun handleStartTrackingLocationService() {
        // check to start tracking location service
        if (
            EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            startLocationService()
            checkLocationIsEnable()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only 313, the electricity screen started from onPageSelected, is handled. Its
            // returned data goes back through handleIntent, which may be null.
            313 -> mViewModel.handleIntent(data)
        }
    }
}
