/*
 * Loads notifications from the repository and exposes the results, errors and loading states as
 * LiveData. Both loads run through async() and report progress into separate flags, so the list
 * load and the single fetch drive different spinners. After a single fetch succeeds, the tapped
 * notification is kept and isScreenDetail is set for the screen to choose its next step.
 */
package jp.co.zalralor.iot.droom.features.notification

import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Notification
import jp.co.zalralor.iot.droom.data.NotificationType
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading

class NotificationViewModel(context: Application, private val repository: Repository) : BaseViewModel(context) {
  val notifications = MutableLiveData<List<Notification>>()
  val error = MutableLiveData<Throwable>()
  val loading = MutableLiveData<Boolean>()
  val loadingFullScreen = MutableLiveData<Boolean>()
  val isScreenDetail = MutableLiveData<Boolean>()
  var notification: Notification? = null
  var bundle: Bundle? = null
    private set

  fun fetchNotifications() {
    rx {
      repository.getNotifications()
          .async()
          .loading(loading)
          .subscribe({
            notifications.value = it.filter { it.id != -1 }
          }, {
            error.value = it
          })
    }
  }

  fun getNotificationDetail(notification: Notification) {
    rx {
      repository.getNotification(notification.id)
          .async()
          .loading(loadingFullScreen)
          .subscribe({
            // This is stored before isScreenDetail is set because the observer, dispatched
            // synchronously by setValue, reads it.
            this@NotificationViewModel.notification = notification
            // True for every type but Excess, so Excess notifications route to the chart instead
            // of the detail screen.
            isScreenDetail.value = NotificationType.Excess.name != notification.type
          }, {
            error.value = it
          })
    }
  }

  fun handleIntent(intent: Intent) {
    this.bundle = intent.getBundleExtra("extra_args")
  }
}
