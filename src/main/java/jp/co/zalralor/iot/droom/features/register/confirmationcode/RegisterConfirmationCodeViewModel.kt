/*
 * Holds the confirmation-code screen's state and runs account activation. handleIntent accepts
 * either a link, whose code pre-fills the form, or an in-app launch that carries email and
 * password in a nested bundle. activateAccount then chains a user check, the activation and a
 * fetch of the contract's device serials on the io scheduler. Results reach the activity only
 * through the LiveData fields, and deviceSerials is stored before onSuccess fires.
 */
package jp.co.zalralor.iot.droom.features.register.confirmationcode

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.DeviceSerial
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.splash.SplashActivity
import kotlin.reflect.KClass

class RegisterConfirmationCodeViewModel(context: Application, val repository: Repository) :
    BaseViewModel(context) {

    /**
     * This is set only to SplashActivity, when a link arrives for a user who is already logged in.
     */
    val nextScreen = MutableLiveData<KClass<*>>()
    val confirmationCodeFromIntent = MutableLiveData<String>()
    /**
     * Set by handleIntent, and a link sets both this and password to empty strings.
     */
    lateinit var email: String
    lateinit var password: String
    val isLoading by lazy { MutableLiveData<Boolean>() }
    val onSuccess by lazy { MutableLiveData<Boolean>() }
    val onError by lazy { MutableLiveData<Throwable>() }
    /** The Wi-Fi remotes of the contract, known once the account is activated. */
    var deviceSerials: List<DeviceSerial> = emptyList()
        private set

    fun handleIntent(intent: Intent) {
        // Opened from a link: the confirmation code comes in the URI's "code" parameter
        if (intent.action == Intent.ACTION_VIEW) {
            if (repository.isLogin()) {
                nextScreen.value = SplashActivity::class
            } else {
                // A missing URI or parameter gives null, and a link such as "?code=" gives an
                // empty string, so in both cases nothing is published and the field keeps its
                // text.
                val confirmationCode = intent.data?.getQueryParameter("code")
                email = ""
                password = ""
                if (!confirmationCode.isNullOrEmpty()) {
                    confirmationCodeFromIntent.value = confirmationCode
                }
            }
        } else {
            val bundle = intent.getBundleExtra("extra_args")
            if (bundle != null) {
                // A missing key falls back to an empty string, and a missing bundle leaves both
                // fields as they were.
                email = bundle.getString("extra_email") ?: ""
                password = bundle.getString("extra_password") ?: ""
            }
        }
    }

    /**
     * Email and password arrive as arguments rather than being read from this object's own fields.
     */
    fun activateAccount(
        mContractNumber: String,
        mPhoneNumber: String,
        mConfirmNumber: String,
        mEmail: String,
        mPassWord: String
    ) {
        rx {
            // With andThen, activation starts only after userCheck completes and the serial fetch
            // only after activation, and the first error skips the remaining steps.
            repository.userCheck(mContractNumber, mPhoneNumber)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { isLoading.postValue(true) }
                .andThen(
                    repository.activate(
                        mContractNumber,
                        mPhoneNumber,
                        mConfirmNumber,
                        mEmail,
                        mPassWord
                    )
                )
                .andThen(
                    repository.getDeviceSerials()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent { _, _ ->
                    isLoading.value = false
                }
                .doOnSuccess { mAnalytics.logRegisterAccount() }
                .subscribe({
                    // The list is stored before onSuccess so that the activity's success observer
                    // already sees it.
                    deviceSerials = it
                    onSuccess.value = true
                }, {
                    // doOnEvent has already cleared isLoading for both outcomes, and the analytics
                    // call runs only on success.
                    onError.value = it
                })
        }
    }
}
