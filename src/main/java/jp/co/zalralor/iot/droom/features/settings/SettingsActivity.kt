/*
 * Runs the settings screen. It turns taps into device-setup, account, legal, help and room-change
 * actions, and relies on SettingsViewModel for room selection, loading flags and authorization.
 * onCreate first attaches observers for the loading and chart flags. It then passes the launching
 * intent to the view model, shows the current room name, subscribes to the registration,
 * navigation and error streams, and asks for an authorization check. Finally it may jump straight
 * to a screen named in the intent. Every tap goes through onClick, which onEvent registers; while
 * sign-out is in progress, taps are ignored.
 */
package jp.co.zalralor.iot.droom.features.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.weigan.loopview.LoopView

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.ScreenType
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.login.term.TermActivity
import jp.co.zalralor.iot.droom.features.register.changepassword.ChangePasswordActivity
import jp.co.zalralor.iot.droom.features.selectmaker.SelectMakerActivity
import jp.co.zalralor.iot.droom.features.settings.scenario.ScenarioSettingActivity
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.disableViews
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.listenToViews
import jp.co.zalralor.iot.droom.utils.openBrowser
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.visible

import kotlinx.android.synthetic.main.activity_setting.*

import kotlin.reflect.KClass

class SettingsActivity : ViewModelActivity<SettingsViewModel>(), View.OnClickListener {

    override fun viewModelClass() = SettingsViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Each loading flag drives its own progress bar, so sign-out and account deletion show
        // progress independently.
        mViewModel.mSignOutLoading.observe(this, SafeObserver<Boolean> {
            pbLoading.visible(it)
        })
        mViewModel.mDeleteAccountLoading.observe(this, SafeObserver<Boolean> {
            pbLoadingDeleteAccount.visible(it)
        })
        mViewModel.isShowChart.observe(this, SafeObserver<Boolean> {
            // The chart button is hidden whenever isShowChart emits false and shown when it emits
            // true.
            btnChartElectric.gone(!it)
        })
        // The intent goes to the view model before currentRoom is read on the next line, so the
        // room label reflects whatever handleIntent sets up.
        mViewModel.handleIntent(intent)
        tvRoomName.text = mViewModel.currentRoom?.roomName
        setupLiveData()
        mViewModel.checkAuthorize()
        // This runs last, after every observer is attached, so a screen opened from the intent is
        // launched on top of an already wired settings screen.
        handleNextScreen()
    }

    override fun onEvent() {
        listenToViews(
            btnScenarioSetting,
            btnAirConSetting,
            btnTvSetting,
            btnLightSettingOne,
            btnLightSettingTwo,
            btnSignOut,
            btnPolicy,
            btnCompanyInfoYamato,
            btnChangePassword,
            btnTerm,
            ivBack,
            lnLocation,
            btnChartElectric,
            btnFAQ,
            btnLicense,
            btnDeleteAccount
        )
    }

    /**
     * Only an explicit true counts as signing out; a null value lets the tap through.
     */
    override fun onClick(v: View?) {
        // Ignore taps while signing out
        if (mViewModel.mSignOutLoading.value == true) return
        when (v) {
            btnAirConSetting -> {
                showSelectMakerScreen(DeviceType.AIR_CONDITION, mViewModel.positionRoomRegister)
            }
            btnTvSetting -> {
                showSelectMakerScreen(DeviceType.TELEVISION, mViewModel.positionRoomRegister)
            }
            btnLightSettingOne -> {
                showSelectMakerScreen(DeviceType.LIGHT_BULB, mViewModel.positionRoomRegister)
            }
            // The second light differs from the first only in its device slot. It passes
            // Tab.LIGHT_BULB_TWO.devicePos instead of the default of 1.
            btnLightSettingTwo -> {
                showSelectMakerScreen(
                    DeviceType.LIGHT_BULB,
                    mViewModel.positionRoomRegister,
                    Tab.LIGHT_BULB_TWO.devicePos
                )
            }
            btnPolicy -> {
                showPolicy()
            }
            btnSignOut -> {
                mViewModel.logout()
            }
            btnCompanyInfoYamato -> {
                // If no app can open the page, the exception is swallowed and the tap has no
                // visible effect.
                try {
                    openBrowser("https://www.housing-company.example/company/")
                } catch (exception: ActivityNotFoundException) {
                }
            }
            btnChangePassword -> {
                goToChangePasswordScreen()
            }
            btnScenarioSetting -> {
                goToScenarioScreen()
            }
            btnTerm -> {
                goToTermScreen()
            }
            ivBack -> {
                goBack()
            }

            btnLicense -> {
                // The title is set on the library activity before it is started, so its screen
                // shows the app's own label.
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.setting_open_license))
                goTo(OssLicensesMenuActivity::class)
            }
            btnDeleteAccount -> showDialogDeleteAccount()
            lnLocation -> {
                val changeRoomView = layoutInflater.inflate(R.layout.dialog_change_room, null)
                val lvChangeRoom = changeRoomView.findViewById<LoopView>(R.id.lvChangeRoom)
                // Each entry in listRoomRegister is a pair, and only its first component becomes
                // the label shown in the wheel.
                val listRoom = mViewModel.listRoomRegister
                val rooms = ArrayList<String>()
                for (item in listRoom) {
                    rooms.add(item.first)
                }

                lvChangeRoom.setItems(rooms)
                lvChangeRoom
                    .setInitPosition(mViewModel.positionRoomRegister)
                // Every wheel selection writes its index into the view model at once. OK then acts
                // on the most recently selected index.
                lvChangeRoom
                    .setListener { index -> mViewModel.positionRoomRegister = index }
                val changeRoomDialog = BottomSheetDialog(this)
                changeRoomDialog.setContentView(changeRoomView)
                changeRoomDialog.show()
                changeRoomView.findViewById<TextView>(R.id.btOK).setOnClickListener {
                    // When the view model says a remote must be connected next, the chosen room is
                    // not saved here. Instead, the room list and two origin flags go to the remote
                    // type screen.
                    if (mViewModel.isNextScreenConnectRemoteSelectType) {
                        goTo(ConnectRemoteSelectTypeActivity::class, Bundle().apply {
                            this.putBoolean("extra_from_home", true)
                            this.putBoolean("extra_from_setting", true)
                            // Only an ArrayList is passed on; anything else becomes an empty list
                            this.putParcelableArrayList(
                                "extra_list_room",
                                (mViewModel.rooms as? ArrayList<Room>) ?: ArrayList()
                            )
                        })
                    } else {
                        // The position is saved first, and only then is the label refreshed from
                        // currentRoom, so the label shows the room just chosen.
                        mViewModel.savePositionRoom()
                        tvRoomName.text = mViewModel.currentRoom?.roomName
                    }
                    // The sheet is dismissed in both branches, after any navigation has been
                    // started.
                    changeRoomDialog.dismiss()
                }


            }
            btnChartElectric -> {
                goTo(ChartElectricActivity::class)
            }
            btnFAQ -> {
                try {
                    goToQAndAScreen()
                } catch (exception: ActivityNotFoundException) {
                }
            }
        }
    }

    fun setupLiveData() {
        mViewModel.isRegister.observe(this, mIsRegister)
        // Navigation requested by the view model, for example after sign-out, goes through rootTo
        // rather than a plain goTo.
        mViewModel.nextScreen.observe(this, SafeObserver<KClass<*>> {
            rootTo(it)
        })
        mViewModel.error.observe(this, SafeObserver<Throwable> {
            // Errors are anchored to the sign-out button regardless of which action failed.
            btnSignOut.showError(it)
        })
    }

    fun showPolicy() {
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("http://www.housing-company.example/privacy/privacy_policy/"))
        startActivity(browserIntent)
    }

    /**
     * devicePosition defaults to 1. Only the second light button passes another slot. The room
     * name is sent under the extra_list_room key as a single string.
     */
    fun showSelectMakerScreen(
        device: DeviceType,
        positionRoom: Int,
        devicePosition: Int = 1
    ) {
        goTo(SelectMakerActivity::class, Bundle().apply {
            this.putString("extra_type_device", device.value)
            this.putString("extra_list_room", mViewModel.currentRoom?.roomName)
            this.putInt("extra_device_position", devicePosition)
            this.putInt("extra_position_room", positionRoom)
        })
    }

    /**
     * On each emission, the three device buttons, the second light button and the scenario button
     * are disabled. The emitted Boolean itself is not read.
     */
    private val mIsRegister = SafeObserver<Boolean> {
        this.disableViews(
            btnAirConSetting,
            btnTvSetting,
            btnLightSettingOne,
            btnLightSettingTwo,
            btnScenarioSetting
        )
    }

    // Opens the screen requested through the launching intent, if any
    fun handleNextScreen() {
        // Nothing happens when the intent has no extra_args bundle.
        intent?.getBundleExtra("extra_args")?.let {
            // A missing key yields ScreenType.UNKNOWN, which matches none of the branches below,
            // so no screen is opened.
            val nextActivity = it.getInt("extra_next_activity", ScreenType.UNKNOWN.value)
            if (nextActivity == ScreenType.SETTING_SCENARIO.value) {
                goToScenarioScreen()
            } else if (nextActivity == ScreenType.CHANGE_PASSWORD.value) {
                goToChangePasswordScreen()
            } else if (nextActivity == ScreenType.TERMS_OF_USE.value) {
                goToTermScreen()
            } else if (nextActivity == ScreenType.QUESTION_AND_ANSWER.value) {
                // As with the FAQ button, a missing browser is silently ignored.
                try {
                    goToQAndAScreen()
                } catch (exception: ActivityNotFoundException) {
                }
            }
        }
    }

    fun goToScenarioScreen() {
        // The scenario screen gets the current room name, or null when no room is selected.
        this@SettingsActivity.goTo(ScenarioSettingActivity::class, Bundle().apply {
            this.putString("extra_list_room", mViewModel.currentRoom?.roomName)
        })
    }

    fun goToChangePasswordScreen() {
        goTo(ChangePasswordActivity::class)
    }

    fun goToTermScreen() {
        this@SettingsActivity.goTo(TermActivity::class)
    }

    /**
     * Callers wrap this in a try block because startActivity throws ActivityNotFoundException when
     * no app handles the URL.
     */
    fun goToQAndAScreen() {
        val url = "https://residents-portal.example/users/faq/level3?id=211"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Only the positive button triggers deletion; its progress appears through the
     * mDeleteAccountLoading observer set in onCreate. Cancel just closes the dialog.
     */
    fun showDialogDeleteAccount() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme).apply {
            this.setTitle(getString(R.string.withdrawal))
            this.setMessage(getString(R.string.are_you_sure_you_want_to_withdraw_from_the_IoT_D_room_app))
            this.setPositiveButton(
                getString(R.string.withdrawal)
            ) { _, _ ->
                mViewModel.deleteAccount()
            }
            this.setNegativeButton(
                getString(R.string.cancel)
            ) { _, _ -> }
            this.show()
        }
    }
}
