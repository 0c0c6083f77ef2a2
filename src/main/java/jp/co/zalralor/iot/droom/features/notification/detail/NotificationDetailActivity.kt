/*
 * Shows one notification in detail and turns the user's response to it into navigation. Arguments
 * come from the view model's bundle, so `handleIntent(intent)` must run in `onCreate` before any
 * lazy field is read. The notification is then fetched and rendered. LiveData from the view model
 * drives the loading state, errors, the browser, back, home and web views. The control button
 * calls `submit`, and the `appNum` that comes back is mapped by `handleScreen` to an Intent from
 * one of the builder methods, which is started with `FLAG_ACTIVITY_CLEAR_TOP`.
 */
package jp.co.zalralor.iot.droom.features.notification.detail

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.Notification
import jp.co.zalralor.iot.droom.data.NotificationType
import jp.co.zalralor.iot.droom.data.ScreenType
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.electricityconsumption.ElectricityConsumptionActivity
import jp.co.zalralor.iot.droom.features.home.timer.TimerFragment
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotificationImpl
import jp.co.zalralor.iot.droom.features.resetpassword.ResetPasswordActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.getFormattedTime
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.openBrowser
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.show
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.withClickableSpan
import kotlinx.android.synthetic.main.activity_notification_detail.*
import kotlin.reflect.KClass

class NotificationDetailActivity : ViewModelActivity<NotificationDetailViewModel>() {
    companion object {
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when the bundle itself is
     * null; a missing id yields 0.
     */
    val mNotificationId: Int? by lazy {
        mViewModel.bundle?.getInt("extra_notification_id")
    }
    val mNotificationType: NotificationType by lazy {
        // Matches the exact enum name in "extra_next_screen". An unknown name, a missing key or a
        // null bundle all fall back to Excess.
        NotificationType.values().find { it.name == mViewModel.bundle?.getString("extra_next_screen") } ?: NotificationType.Excess
    }
    val mNotificationAt: String? by lazy {
        mViewModel.bundle?.getString("extra_notification_at")
    }

    val notificationAppNum: Int? by lazy {
        mViewModel.bundle?.getInt("extra_notification_app_num")
    }

    /**
     * Like getInt, getBoolean gives false for a missing key, so null here means only that the
     * bundle is null.
     */
    val notificationRead: Boolean? by lazy {
        mViewModel.bundle?.getBoolean("extra_notification_read")
    }

    val mAdapter: ReasonAdapter by lazy {
        ReasonAdapter()
    }

    override fun viewModelClass(): KClass<NotificationDetailViewModel> = NotificationDetailViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)
        // Must precede initView and the lazy reads below, which all depend on the bundle that
        // handleIntent sets up.
        mViewModel.handleIntent(intent)
        initView()
        setUpLiveData()
        // The fetch runs only when both values are non-null. With a non-null bundle that always
        // holds, because the missing-key defaults are 0 and false.
        mNotificationId?.let { notificationId ->
            notificationRead?.let { read ->
                mViewModel.getNotification(notificationId, read)
            }
        }

        mViewModel.onGoToNotificationDetail()
    }

    override fun onEvent() {
        btnClose.setOnClickListener { goBack() }
        btnControl.setOnClickListener {
            // The app number may be 0 if the intent lacked it. The view model's answer comes back
            // through the appNum LiveData, not through this call.
            mViewModel.submit(mNotificationType, notificationAppNum)
        }
    }

    fun initView() {
        rvReasons.layoutManager = LinearLayoutManager(this)
        rvReasons.adapter = mAdapter
        rvReasons.isNestedScrollingEnabled = true
        setupToolbar(toolbar, R.string.notification_title)
    }

    fun setUpLiveData() {
        mViewModel.error.observe(this, SafeObserver {
            tvTitle.showError(it)
        })
        mViewModel.loading.observe(this, SafeObserver {
            // Disabling close while loading stops the user leaving mid-request. sendCommandLoading
            // below does the same while a command is in flight.
            btnClose.isEnabled = !it
            layoutLoading.gone(!it)

        })
        mViewModel.notification.observe(this, SafeObserver {
            showNotification(it)
            // RESULT_OK is set only once a notification has been delivered; if loading fails, the
            // caller gets the activity's default result.
            setResult(Activity.RESULT_OK)
            layoutButtonControl.show()
        })
        mViewModel.sendCommandLoading.observe(this, SafeObserver {
            btnControl.setLoading(it)
            btnClose.isEnabled = !it
        })

        mViewModel.browse.observe(this, SafeObserver { url ->
            try {
                openBrowser(url)
            } catch (e: ActivityNotFoundException) {
                // Cant open a suitable browser, do nothing.
            }
        })

        // back carries no value (null), which a SafeObserver would drop.
        mViewModel.back.observe(this, Observer {
            goBack()
        })
        mViewModel.home.observe(this, SafeObserver {
            rootTo(HomeActivity::class, it)
        })
        mViewModel.webView.observe(this, SafeObserver {
            goTo(ElectricityConsumptionActivity::class, it)
        })
        mViewModel.appNum.observe(this, SafeObserver {
            // The Intent returned by handleScreen is discarded here, because handleScreen has
            // already started it.
            handleScreen(it)
        })
    }

    fun showNotification(notification: Notification) {
        tvTitle.text = notification.title
        tvBody.text = notification.outlineOrBody
        // An absent timestamp becomes an empty string before conversion. The format change drops
        // the seconds, so "yyyy/MM/dd HH:mm:ss" is shown as "yyyy/MM/dd HH:mm".
        tvNotifiedAt.text = (mNotificationAt ?: "").getFormattedTime("yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm")
        // A null reason list leaves the adapter's current data untouched rather than clearing it.
        notification.listReason?.let { mAdapter.updateData(it) }
        when (mNotificationType) {
            NotificationType.Overuse -> {
                tvClose.setText(R.string.notification_action_close)
                tvControl.setText(R.string.notification_action_operate_ac)
                // The link is added only when the url is non-empty and buttonType is exactly
                // "power". The body is then replaced by the body, a newline and the link text,
                // with the clickable span covering only the link text.
                if (!notification.url.isNullOrEmpty() && "power" == notification.buttonType) {
                    val clickToSeeDetails = getString(R.string.click_to_see_details)
                    tvBody.apply {
                        val spannableString =
                            SpannableString("${notification.outlineOrBody}\n$clickToSeeDetails")
                                .withClickableSpan(clickToSeeDetails) {
                                    mViewModel.checkElectricBill()
                                }
                        isClickable = true
                        setLinkTextColor(Color.YELLOW)
                        // Without LinkMovementMethod, taps on the ClickableSpan would not be
                        // dispatched, so checkElectricBill would never run.
                        movementMethod = LinkMovementMethod.getInstance()
                        text = spannableString
                    }
                }
            }
            NotificationType.ElectricBill -> {
                tvClose.setText(R.string.notification_action_close)
                tvControl.setText(R.string.notification_action_check_electric_bill)
            }
            NotificationType.Heatstroke -> {
                tvClose.setText(R.string.notification_action_close)
                tvControl.setText(R.string.notification_action_do)
            }
            NotificationType.QuestionNotification -> {
                tvClose.setText(R.string.notification_action_close)
                tvControl.setText(R.string.notification_action_check_question_notification)
            }
            NotificationType.StopUpload -> {
                tvClose.setText(R.string.notification_action_close)
                tvControl.setText(R.string.notification_action_check_the_solution)
            }
            // Both buttons are hidden only when app is 0 and the url is null or empty. In every
            // other case this type keeps the layout's default labels.
            NotificationType.MultiNotification -> {
                if (notification.app == 0) {
                    if (notification.url.isNullOrEmpty()) {
                        btnClose.gone()
                        btnControl.gone()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Maps a screen number to an Intent. Remote-control numbers open home on a matching tab; the
     * timer and Google Home numbers open default home with an extra flag; login and password reset
     * get their own activities. A listed group of numbers goes to home with "extra_next_activity",
     * and anything else, including null, reopens this detail screen for the same id and type.
     */
    fun handleScreen(appNum: Int?): Intent {
        val intent: Intent = when (appNum) {
            ScreenType.AIR_REMOTE.value -> homeWithTabIntent(Tab.AIR_CONDITION)
            ScreenType.TV_REMOTE.value -> homeWithTabIntent(Tab.TELEVISION)
            ScreenType.LIGHT_REMOTE_ONE.value -> homeWithTabIntent(Tab.LIGHT_BULB_ONE)
            ScreenType.LIGHT_REMOTE_TWO.value -> homeWithTabIntent(Tab.LIGHT_BULB_TWO)

            ScreenType.SETTING_AIR_TIMER.value -> settingAirTimerIntent()
            ScreenType.GOOGLE_HOME.value -> settingGoogleHomeIntent()

            ScreenType.LOGIN.value -> loginIntent()
            ScreenType.RESET_PASSWORD.value -> resetPasswordIntent()

            // These numbers all share one route: the raw number is forwarded as
            // "extra_next_activity" for the home screen to act on.
            ScreenType.SETTING.value,
            ScreenType.SETTING_SCENARIO.value,
            ScreenType.NOTIFICATION.value,
            ScreenType.QUESTION_AND_ANSWER.value,
            ScreenType.CHANGE_PASSWORD.value,
            ScreenType.TERMS_OF_USE.value -> { homeWithNextScreenIntent(appNum) }
            else -> { notificationDetailIntent(mNotificationId, mNotificationType.name) } // Notification item
        }
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task,
        // so navigating to home does not stack a second copy above this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        return intent
    }

    /**
     * Builds the base home Intent: HomeActivity opened on the air-conditioner tab, with the tab
     * index nested in a Bundle under "extra_args".
     */
    fun defaultHomeScreenIntent(): Intent {
        val intent = Intent(this, HomeActivity::class.java)
        val bundle = Bundle()
        val tabIndex = Tab.AIR_CONDITION.getRealIndex(true)
        bundle.putInt("extra_tab_selector", tabIndex)
        return intent.putExtra("extra_args", bundle)
    }

    fun homeWithTabIntent(tab: Tab): Intent {
        // Unlike defaultHomeScreenIntent, this targets LocalNotificationImpl.APP_HOME_ACTIVITY,
        // but it puts the same nested "extra_args"/"extra_tab_selector" shape.
        val intent = Intent(this, LocalNotificationImpl.APP_HOME_ACTIVITY)
        val bundle = Bundle()
        val tabIndex = tab.getRealIndex(true)
        bundle.putInt("extra_tab_selector", tabIndex)
        return intent.putExtra("extra_args", bundle)
    }

    fun homeWithNextScreenIntent(appNum: Int): Intent {
        val intent = defaultHomeScreenIntent()
        return intent.putExtra("extra_next_activity", appNum)
    }

    fun loginIntent(): Intent {
        val intent = Intent(this, LoginActivity::class.java)
        // "extra_logout" is set to true on every login Intent built here.
        return intent.putExtra("extra_logout", true)
    }

    fun resetPasswordIntent(): Intent {
        return Intent(this, ResetPasswordActivity::class.java)
    }

    fun settingAirTimerIntent(): Intent {
        // Reuses the default home Intent, so the timer screen is reached on top of the
        // air-conditioner tab. It is named by TimerFragment's class name.
        return defaultHomeScreenIntent().putExtra("extra_next_screen", TimerFragment::class.java.name)
    }

    fun settingGoogleHomeIntent(): Intent {
        return defaultHomeScreenIntent().putExtra("extra_setting_google_home", true)
    }

    /**
     * Writes the keys this class reads back, nested under "extra_args". The id is written only
     * when non-null. No read flag, timestamp or app number is included, so those lazy fields take
     * their missing-key defaults on the reopened screen.
     */
    fun notificationDetailIntent(notificationId: Int?, nextScreen: String?): Intent {
        val intent = Intent(this, NotificationDetailActivity::class.java)
        val bundle = Bundle()
        notificationId?.let {
            bundle.putInt("extra_notification_id", it)
        }
        bundle.putString("extra_next_screen", nextScreen)
        return intent.putExtra("extra_args", bundle)
    }
}
