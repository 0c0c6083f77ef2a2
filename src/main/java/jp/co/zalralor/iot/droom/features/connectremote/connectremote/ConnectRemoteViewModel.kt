/*
 * Runs the connection of a remote device and reports the outcome to ConnectRemoteActivity through
 * LiveData. handleIntent fills the device and router settings, and tryToConnectWfireDevice then
 * fetches or reuses a cloud thing name, connects the device and attaches it to the cloud. On
 * success it posts SelectRoomActivity with a bundle. On failure it posts the error and clears
 * loading. Analytics events are logged at each outcome.
 */
package jp.co.zalralor.iot.droom.features.connectremote.connectremote

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireException
import jp.co.zalralor.iot.droom.features.selectroom.SelectRoomActivity
import jp.co.zalralor.iot.droom.features.wifiremote.IRemoteManager
import jp.co.zalralor.iot.droom.utils.async
import kotlin.reflect.KClass

class ConnectRemoteViewModel(context: Application,
                             private val repository: Repository,
                             private val remoteManager: IRemoteManager) : BaseViewModel(context) {

    /**
     * These lateinit fields are assigned only in handleIntent when the bundle exists; reading them
     * before that throws.
     */
    private lateinit var mMacAddress: String
    private lateinit var mRouterSsid: String
    private lateinit var mRouterPassword: String
    lateinit var mModel: String
    /**
     * Holds the thing name from the first successful lookup, so retries skip the repository call.
     */
    private var mAwsThingName: String?= null

    private var rooms: ArrayList<Parcelable> = arrayListOf()
    var isRegisterForHome = false
        private set

    val loading: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val nextScreen: MutableLiveData<Pair<KClass<*>, Bundle>> = MutableLiveData()
    val error: MutableLiveData<WfireException> = MutableLiveData()

    fun getAwsThingName(): Single<String> {
        // A null or empty cached name triggers a repository fetch; any other value is wrapped as
        // is.
        return if (mAwsThingName.isNullOrEmpty()) repository.getAwsThing() else Single.just(mAwsThingName)
    }

    fun handleIntent(intent: Intent) {
        intent.getBundleExtra("extra_args")?.run {
            // Missing keys become empty strings, which later makes tryToConnectWfireDevice do
            // nothing.
            mMacAddress = getString("extra_mac_address", "")
            mModel = getString("extra_model", "")
            mRouterSsid = getString("extra_router_ssid", "")
            mRouterPassword = getString("extra_router_password", "")
            isRegisterForHome = getBoolean("extra_from_home", false)
            rooms = getParcelableArrayList<Parcelable>("extra_list_room") ?: arrayListOf()

        }
    }

    fun onCompleteRegisterAccount() = mAnalytics.logCompleteRegisterAccount()
    fun onConnectComplete() = mAnalytics.logRegisterRmConnectComplete()
    fun onConnectFailed() = mAnalytics.logRegisterRmConnectFailed()  // 接続失敗時
    fun onConnectRemoconError(message: String) = mAnalytics.logConnectRemoconError(message)
    fun onStartConnect() = mAnalytics.logRegisterRmConnectStart()


    fun tryToConnectWfireDevice() {
        // All four values must be non-empty; otherwise the method returns silently, leaving
        // loading unchanged and posting no error.
        if (mMacAddress.isNotEmpty() && mRouterSsid.isNotEmpty() && mRouterPassword.isNotEmpty() && mModel.isNotEmpty()) {
            rx {
                // The thing name is stored before connecting, and the !! in the attach step
                // depends on that earlier assignment in the same chain. The attach step then uses
                // the MAC and IP address reported by the connected device.
                getAwsThingName().flatMap { awsThingName ->
                    mAwsThingName = awsThingName
                    remoteManager.connectWFirexDevice(mModel, mMacAddress, mRouterSsid, mRouterPassword,
                            isWfirex3 = mModel == "WFIREX3")
                }.flatMapCompletable { remote ->
                    remoteManager.tryToAttachToCloud(remote.macAddress, remote.ipAddress, mAwsThingName!!)
                }.async()
                        .doOnSubscribe {
                            loading.value = true
                        }
                        .subscribe({
                            // Loading stays true on success, so the progress views remain visible
                            // until the activity navigates and finishes.
                            loading.value = true
                            onConnectComplete()
                            // Account completion is logged only when registration did not start
                            // from home.
                            if (!isRegisterForHome) {
                                onCompleteRegisterAccount()
                            }
                            val bundle = Bundle()
                            bundle.putBoolean("extra_from_home", isRegisterForHome)
                            // The MAC address is passed to the next screen under the key
                            // "extra_args".
                            bundle.putString("extra_args", mMacAddress)
                            bundle.putParcelableArrayList("extra_list_room", rooms)
                            nextScreen.value = SelectRoomActivity::class to bundle
                        }, {
                            // Other exception types only reset loading and log the failure, so the
                            // activity shows no message for them.
                            if (it is WfireException) {
                                error.value = it
                            }
                            loading.value = false
                            onConnectFailed()
                        })
            }
        }
    }
}
