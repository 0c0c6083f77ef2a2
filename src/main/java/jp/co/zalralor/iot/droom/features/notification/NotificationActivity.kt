/*
 * Lists notifications and opens a follow-up screen for the one tapped. Creation wires the list,
 * attaches observers and keeps the launch bundle, and every resume reloads the list. A tap makes
 * the view model fetch that notification. On success isScreenDetail fires, and its observer
 * launches the detail or chart screen with request code 111. A RESULT_OK return reloads the list.
 */
package jp.co.zalralor.iot.droom.features.notification

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.notification.detail.NotificationDetailActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.goForResult
import jp.co.zalralor.iot.droom.utils.showError
import kotlinx.android.synthetic.main.activity_notification.*

import kotlin.reflect.KClass

class NotificationActivity : ViewModelActivity<NotificationViewModel>() {

  companion object {
  }

  val mAdapter: NotificationAdapter by lazy {
    // The tap only starts a fetch; navigation waits for isScreenDetail. Position is ignored.
    NotificationAdapter{position, item ->
      mViewModel.getNotificationDetail(item)
    }
  }

  // Opens the detail screen, or the electricity chart for excess notifications
  private val isScreenDetailObserver = SafeObserver<Boolean> {
    // When a launch bundle exists, the extras are written into that same object, so they stay in
    // it for later taps.
    val argument = mViewModel.bundle ?: Bundle()
    mViewModel.notification?.let {
      argument.putBoolean("extra_notification_read", it.read)
      argument.putInt("extra_notification_id", it.id)
      argument.putString("extra_next_screen", it.type)
      argument.putString("extra_notification_at", it.notifiedAt)
      // The app number is added only when app is non-null.
      it.app?.toInt()?.let {
        argument.putInt("extra_notification_app_num", it)
      }
    }
    if (it)
      goForResult(NotificationDetailActivity::class, 111, argument)
    else
      goForResult(ChartElectricActivity::class, 111, argument)
  }

  fun initView() {
    rvNotifications.layoutManager = LinearLayoutManager(this)
    rvNotifications.adapter = mAdapter
    setupToolbar(toolbar, R.string.notification_title)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Both launches above use 111, so an OK result from either screen refreshes the list.
    if (requestCode == 111
            && resultCode == RESULT_OK) {
      mViewModel.fetchNotifications()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun viewModelClass(): KClass<*> {
    return NotificationViewModel::class
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_notification)

    initView()
    setUpLiveData()
    mViewModel.handleIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // This also runs right after onCreate, so it is the first load too.
    mViewModel.fetchNotifications()
  }

  override fun onEvent() {

  }

  fun setUpLiveData() {
    with(mViewModel) {
      error.observe(this@NotificationActivity, SafeObserver {
        rvNotifications.showError(it)
      })

      notifications.observe(this@NotificationActivity, SafeObserver {
        mAdapter.updateData(it)
      })

      loading.observe(this@NotificationActivity, SafeObserver {
        layoutLoading.gone(!it)
        rvNotifications.gone(it)
      })

      // Full-screen loading always hides layoutLoading and shows only pbUpdate in place of the
      // list.
      loadingFullScreen.observe(this@NotificationActivity, SafeObserver {
        pbUpdate.gone(!it)
        layoutLoading.gone(true)
        rvNotifications.gone(it)
      })

      isScreenDetail.observe(this@NotificationActivity, isScreenDetailObserver)
    }
  }

}
