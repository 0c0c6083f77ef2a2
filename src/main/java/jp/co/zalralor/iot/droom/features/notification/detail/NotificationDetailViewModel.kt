/*
 * Loads a notification by id, marks it read first when it is unread, and turns the user's action
 * on it into commands or navigation. Each action is chosen by notification type in submit, which
 * sends an air-conditioner command, opens a link, builds a web-view bundle or loads home data.
 * Results reach the screen only through the LiveData fields. Asynchronous work is wrapped in rx,
 * and failures all go to error.
 */
package jp.co.zalralor.iot.droom.features.notification.detail

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Notification
import jp.co.zalralor.iot.droom.data.NotificationType
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading

class NotificationDetailViewModel(context: Application, private val mRepository: Repository) : BaseViewModel(context) {
    /**
     * Filled by handleIntent from the launching intent; checkElectricBill writes its URL into this
     * same instance when it exists, so handleIntent must run first for the original extras to be
     * carried along.
     */
    var bundle: Bundle? = null
    val notification = MutableLiveData<Notification>()
    val error = MutableLiveData<Throwable>()
    val loading = MutableLiveData<Boolean>()
    val sendCommandLoading = MutableLiveData<Boolean>()
    val browse = MutableLiveData<String>()
    val back = MutableLiveData<Any?>()
    val home = MutableLiveData<Bundle>()
    val webView = MutableLiveData<Bundle>()
    val appNum = MutableLiveData<Int?>()

    /**
     * The read flag decides whether the read call runs first: andThen starts the fetch only after
     * the read completes, so a failed read skips the fetch and ends in error.
     */
    fun getNotification(notificationId: Int, notificationRead: Boolean) {
        rx {
            if (!notificationRead)
                mRepository.readNotification(notificationId)
                    .subscribeOn(Schedulers.io())
                    .andThen(mRepository.getNotification(notificationId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { loading.value = true }
                    .doOnEvent { _, _ -> loading.value = false }
                    .subscribe(
                        { notification.value = it },
                        { error.value = it })
            else
                mRepository.getNotification(notificationId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { loading.value = true }
                    .doOnEvent { _, _ -> loading.value = false }
                    .subscribe(
                        { notification.value = it },
                        { error.value = it })
        }
    }

    fun handleIntent(intent: Intent) {
        bundle = intent.getBundleExtra("extra_args")
    }

    fun onGoToNotificationDetail() {
        mAnalytics.logEnterNotificationDetailScreen()
    }

    fun checkElectricBill() {
        val url = notification.value?.url
        val power = Uri.parse("https://imt4-dl-prd.informetis.com/login").buildUpon()
            .appendQueryParameter("location", url)
            .build().toString()
        // Falls back to an empty Bundle when no intent extras were stored, so the web view always
        // gets the URL key.
        val bundle = bundle ?: Bundle()
        bundle.putString("extra_electronic_consumption_url", power)

        // postValue rather than setValue lets this run from any thread, including submit.
        this.webView.postValue(bundle)
    }

    fun sendCommand(code: String, homeElectronicId: Int, successAction: () -> Unit) {
        rx {
            mRepository.sendCommand(code, homeElectronicId)
                .async()
                .loading(sendCommandLoading)
                .subscribe({ successAction() },
                    { error.value = it })
        }
    }

    /**
     * forHeatStroke = false -> send a small cold signal
     * forHeatStroke = true -> send the good signal
     */
    fun sendCommand(forHeatStroke: Boolean, successAction: () -> Unit) {
        // Only the first room is checked for an air conditioner. If it has none, filter leaves an
        // empty Maybe and flatMapCompletable completes without sending anything, so successAction
        // still runs.
        rx {
            mRepository.getHomeElectronics()
                .subscribeOn(Schedulers.io())
                .filter { it.firstOrNull()?.homeElectronicId(DeviceType.AIR_CONDITION) != null }
                .flatMapCompletable {
                    // The not-null assertion repeats the filter's check on the same first element.
                    val id = it.first().homeElectronicId(DeviceType.AIR_CONDITION)!!
                    val code = if (forHeatStroke)
                        getString(R.string.code_ac_good)
                    else
                        getString(R.string.code_ac_little_cold)
                    // The third argument passes the heat-stroke flag on to the repository, unlike
                    // the code-based overload.
                    mRepository.sendCommand(code, id, forHeatStroke)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .loading(sendCommandLoading)
                .subscribe({ successAction() },
                    { error.value = it })
        }
    }

    /**
     * index is read only for MultiNotification; other types act on the loaded notification or on
     * fresh repository data.
     */
    fun submit(notificationType: NotificationType, index: Int?) {
        when (notificationType) {
            NotificationType.ElectricBill -> checkElectricBill()
            NotificationType.StopUpload -> {
                val url = notification.value?.url
                if (!url.isNullOrEmpty())
                    browse.postValue(url)
            }
            NotificationType.Heatstroke -> sendCommand(true) { back.postValue(null) }
            NotificationType.Overuse -> syncData()
            NotificationType.GohomeNotification -> {
                val code = notification.value?.code
                // Sends nothing unless both homeElectronicId and code are present on the loaded
                // notification.
                notification.value?.homeElectronicId?.let { homeElectronicId ->
                    code?.let { code ->
                        sendCommand(code, homeElectronicId) { back.postValue(null) }
                    }
                }
            }
            NotificationType.QuestionNotification -> {
                val url = notification.value?.url
                if (!url.isNullOrEmpty())
                    browse.postValue(url)
            }
            NotificationType.MultiNotification ->
                if (index != null && index == 0) {
                    val url = notification.value?.url
                    if (!url.isNullOrEmpty())
                        browse.postValue(url)
                } else
                    appNum.postValue(index)
            else -> sendCommand(false) { back.postValue(null) }
        }
    }

    fun syncData() {
        rx {
            // Both sources must succeed: if either fails, the zip goes to error and neither the
            // visibility nor the rooms are used.
            Single.zip(
                mRepository.checkPowerWebViewVisibility(),
                mRepository.getHomeElectronics(),
                BiFunction<Boolean, List<Room>, Pair<Boolean, List<Room>>>
                { t1, t2 -> Pair(t1, t2) }
            )
                .async()
                .doOnSubscribe { sendCommandLoading.value = true }
                .doOnEvent { _, _ -> sendCommandLoading.value = false }
                .subscribe(
                    { res ->
                        mRepository.syncFcmToken()
                        // Saves the visibility flag before home is posted, so it is stored by the
                        // time home is shown.
                        mRepository.savePowerWebViewVisibility(res.first)
                        // The cast requires the repository to return an ArrayList, because
                        // putParcelableArrayList takes no other List type.
                        val list = res.second as ArrayList<Room>
                        val bundle = Bundle()
                        bundle.putParcelableArrayList("extra_list_room", list)
                        home.postValue(bundle)
                    },
                    { error.value = it }
                )
        }
    }
}
