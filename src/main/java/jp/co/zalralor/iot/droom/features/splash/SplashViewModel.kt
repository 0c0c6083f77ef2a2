/*
 * Decides where the app goes after the splash screen. getVersion compares the repository's version
 * with a hardcoded string and either asks the activity to show an update dialog through
 * isShowDialog or moves on to syncData, which also runs when the check fails. syncData sends the
 * user to the tutorial when they are not logged in and have never seen it. Otherwise it loads
 * power-web-view visibility and home electronics together, stores the rooms and posts the next
 * activity class. The launch extras kept by handleIntent steer that choice and are reused by
 * roomsBundle.
 */
package jp.co.zalralor.iot.droom.features.splash

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.electricityconsumption.ElectricityConsumptionActivity
import jp.co.zalralor.iot.droom.features.tutorials.tutorial1.Tutorial1Activity
import jp.co.zalralor.iot.droom.utils.async
import kotlin.reflect.KClass

class SplashViewModel(context: Application, private val mRepository: Repository) : BaseViewModel(context) {

    // flag is in syncData process
    private var isLoading = false

    // extras bundle taken from the launching intent
    private var proxyBundle: Bundle? = null

    // hold rooms
    private var mRooms: ArrayList<Parcelable>? = null

    val nextScreen = MutableLiveData<KClass<*>>()
    val message = MutableLiveData<String>()
    val error = MutableLiveData<Throwable>()
    val isShowDialog = MutableLiveData<Boolean>()

    /**
     * rooms bundle
     */
    val roomsBundle: Bundle
        get() {
            // Reuses the launch extras bundle itself when present, so the rooms list is added to
            // that bundle rather than to a copy. mRooms stays null until a sync succeeds.
            val bundle = proxyBundle ?: Bundle()
            bundle.putParcelableArrayList("extra_list_room", mRooms)
            return bundle
        }

    fun getVersion() {
        rx {
            mRepository.getVersion().async()
                    .subscribe({
                        // Any mismatch, older or newer, raises the dialog; only an exact match
                        // skips it.
                        if (it != "1.5.1") {
                            isShowDialog.value = true
                        } else {
                            syncData()
                        }
                    }, {
                        syncData()
                    })
        }
    }

    fun handleIntent(intent: Intent) {
        proxyBundle = intent.getBundleExtra("extra_args")
    }

    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    fun syncData() {
        // show the tutorial when not logged in and the tutorial was never shown
        if (!mRepository.isLogin() && !mRepository.getTutorialShowed()) {
            nextScreen.value = Tutorial1Activity::class
            return
        }

        rx {
            // zip emits only after both sources succeed; if either fails, the error branch runs
            // once instead.
            Single.zip<Boolean, List<Any>, Pair<Boolean, List<Any>>>(
                    mRepository.checkPowerWebViewVisibility(),
                    mRepository.getHomeElectronics(),
                    BiFunction { powerWebViewVisible, rs ->
                        return@BiFunction Pair(powerWebViewVisible, rs)
                    })
                    .async()
                    .doOnSubscribe {
                        // The flag is set on subscription and cleared by doOnEvent after either
                        // success or error.
                        isLoading = true
                        message.value = getString(R.string.splash_load_data)
                    }
                    .doOnEvent { _, _ ->
                        isLoading = false
                    }
                    .subscribe({
                        // sync fcm token (and ignore result)
                        mRepository.syncFcmToken()

                        // save power web view visibility
                        mRepository.savePowerWebViewVisibility(it.first)

                        @Suppress("UNCHECKED_CAST")
                        mRooms = it.second as ArrayList<Parcelable>
                        // Order matters here. A non-empty electricity consumption URL in the
                        // launch extras wins even when there are no rooms. An empty room list
                        // leads to remote setup only if that step was not skipped. Anything else
                        // goes to the home screen.
                        nextScreen.value = when {
                            proxyBundle?.getString("extra_electronic_consumption_url").isNullOrEmpty().not() -> ElectricityConsumptionActivity::class
                            it.second.isEmpty() && mRepository.isIRRemoteSkiped().not() -> ConnectRemoteSelectTypeActivity::class
                            else -> HomeActivity::class
                        }
                    }, {
                        // Clears the loading text before posting the error, which the activity
                        // turns into a retry snackbar.
                        message.value = ""
                        error.value = it
                    })
        }
    }
}
