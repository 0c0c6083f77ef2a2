/*
 * Drives the login screen by calling the repository and reporting every outcome only through the
 * LiveData fields, which the screen observes for navigation, spinners, errors and registration
 * results. A login chains the login call with two data requests, keeps the returned rooms, and
 * picks the next screen from whether that list is empty; the bundle getter then passes those rooms
 * on. handleIntent chooses between logging out, restarting from the splash screen, and handing
 * deep-link credentials to the screen. Background work is started inside rx blocks.
 */
package jp.co.zalralor.iot.droom.features.login

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.lifecycle.MutableLiveData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.data.source.remote.errors.ApiException
import jp.co.zalralor.iot.droom.data.source.remote.errors.ErrorCode
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.register.confirmationcode.RegisterConfirmationCodeActivity
import jp.co.zalralor.iot.droom.features.splash.SplashActivity
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading
import kotlin.reflect.KClass

class LoginViewModel(context: Application, private val mRepository: Repository) : BaseViewModel(context) {
    /**
     * The Boolean is true for login failures and false for registration failures, so one observer
     * can tell them apart.
     */
    val error = MutableLiveData<Pair<Boolean, Throwable>>()
    val loginLoading = MutableLiveData<Boolean>()
    val registerLoading = MutableLiveData<Boolean>()
    /**
     * The target activity class plus optional extras; each new value asks the screen to navigate.
     */
    val nextScreen = MutableLiveData<Pair<KClass<*>, Bundle?>>()
    val registerSent = MutableLiveData<Boolean>()
    val emailTextValidator = MutableLiveData<Boolean>()
    val passwordTextValidator = MutableLiveData<Boolean>()
    val agreeTermValidator = MutableLiveData<Boolean>()
    val inputsValid = MutableLiveData<Boolean>()
    /**
     * Set only when the user is not logged in and the deep link carries both a non-empty username
     * and password.
     */
    val resetPasswordIntentHandled = MutableLiveData<Pair<String, String>>()
    /**
     * Stays null until a login succeeds, then holds the home electronics list.
     */
    private var rooms: ArrayList<Parcelable>? = null

    /**
     * Builds a new Bundle on each read and returns null before any successful login, so
     * HomeActivity receives the rooms only after they are stored.
     */
    val bundle: Bundle?
        get() {
            if (rooms != null) {
                val bundle = Bundle()
                bundle.putParcelableArrayList("extra_list_room", rooms)
                return bundle
            }
            return null
        }

    /**
     * Also reached when login reports a locked account, so the confirmation screen gets the same
     * credentials.
     */
    fun gotoRegisterConfirmationCodeActivity(email: String, password: String) {
        val bundle = Bundle()
        bundle.putString("extra_email", email)
        bundle.putString("extra_password", password)

        nextScreen.value = Pair(RegisterConfirmationCodeActivity::class, bundle)
    }

    // handles the logout extra and the reset password deep link
    fun handleIntent(intent: Intent) {
        // The logout extra is checked first, so an intent that has both the extra and ACTION_VIEW
        // only logs out.
        if (intent.getBooleanExtra("extra_logout", false)) {
            logout()
        } else if (intent.action == Intent.ACTION_VIEW) {
            val username = intent.data?.getQueryParameter("username")
            val password = intent.data?.getQueryParameter("password")
            // Being logged in wins over the link's parameters; when not logged in and a parameter
            // is missing, nothing is emitted.
            if (mRepository.isLogin()) {
                // already logged in: restart from the splash screen
                nextScreen.value = Pair(SplashActivity::class, null)
            } else if (!username.isNullOrEmpty() &&
                    !password.isNullOrEmpty()) {
                // not logged in and both parameters are present
                resetPasswordIntentHandled.value = Pair(username, password)
            }
        }
    }

    // does data requests before calling the home activity
    fun loginWithDataSynchronized(account: String, password: String) {

        // flatMap starts the two data requests only after login succeeds, and zip fails if either
        // fails. Because observeOn comes before doOnEvent, the spinner reset and both handlers run
        // on the main thread, which is why they use value rather than postValue.
        rx {
            mRepository.login(account, password)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { loginLoading.postValue(true) }
                    .flatMap {
                        // power web view visibility, home electronics
                        Single.zip(mRepository.checkPowerWebViewVisibility(),
                                mRepository.getHomeElectronics(),
                                BiFunction<Boolean, List<Parcelable>, Pair<Boolean, List<Parcelable>>>
                                { t1, t2 ->
                                    Pair(t1, t2)
                                })
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent { _, _ -> loginLoading.value = false }
                    .subscribe(Consumer { (visibility, rooms) ->
                        mRepository.savePowerWebViewVisibility(visibility)
                        // The cast assumes the list is an ArrayList. For example, an empty list
                        // opens ConnectRemoteSelectTypeActivity with no extras, while three rooms
                        // open HomeActivity with them.
                        this.rooms = rooms as ArrayList<Parcelable>?
                        if (rooms.isEmpty()) {
                            // goto connect remote
                            nextScreen.value = Pair(ConnectRemoteSelectTypeActivity::class, null)
                        } else {
                            // goto the home
                            nextScreen.value = Pair(HomeActivity::class, bundle)
                        }
                    }, Consumer {
                        // clear pref
                        mRepository.clearPrefs()
                        // Prefs are cleared on every failure; a locked-account error opens the
                        // confirmation code screen instead of showing an error.
                        if (it is ApiException && it.errorCode == ErrorCode.HTTP_LOCKED_EXCEPTION) {
                            gotoRegisterConfirmationCodeActivity(account, password)
                        } else {
                            error.value = Pair(true, it)
                        }
                    })

        }
    }

    /**
     * Only loginLoading changes here; both the completion and the error handler do nothing.
     */
    fun logout() {
        rx {
            mRepository.logout().async()
                    .loading(loginLoading)
                    .doOnSubscribe { loginLoading.postValue(true) }
                    .doAfterTerminate { loginLoading.postValue(false) }
                    // A 401 has already cleared the session and shown Login (UnauthorizedBroadcast).
                    .subscribe(Action {}, Consumer {})
        }
    }

    fun register(account: String,
                 password: String) {
        rx {
            mRepository.register(account, password).async()
                    .doOnSubscribe {
                        registerLoading.value = true
                    }
                    .doOnTerminate { registerLoading.value = false }
                    .subscribe(Action {
                        // Set only when the register call completes, telling the screen the
                        // request went through.
                        registerSent.value = true
                    }, Consumer {
                        // False marks this as a registration error, and registerSent is reset so
                        // the screen sees the failure.
                        error.value = Pair(false, it)
                        registerSent.value = false
                    })
        }
    }
}
