/*
 * Submits a password change while publishing its loading and error state, and validates a password
 * and its confirmation for the change-password screen.
 */
package jp.co.zalralor.iot.droom.features.register.changepassword

import android.app.Application

import androidx.lifecycle.MutableLiveData

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading
import jp.co.zalralor.iot.droom.utils.isValidPassword

class ChangePasswordViewModel(
    context: Application,
    private val repository: Repository
) : BaseViewModel(context) {

    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Throwable>()

    fun changePassword(password: String, success: () -> Unit) {
        rx {
            repository.changePassword(password)
                .async()
                .loading(loading)
                .subscribe(Action {
                    success.invoke()
                }, Consumer {
                    // Errors are posted to LiveData instead of being thrown, and the activity
                    // shows them on the button.
                    error.value = it
                })
        }
    }

    fun validatePassword(pass: String, rePass: String): String? {
        // The format check comes before the match check. For pass "abc" and rePass "abd", a pass
        // that fails isValidPassword yields only the format message. Two equal passwords that pass
        // the check yield null.
        return when {
            !pass.isValidPassword() -> getString(R.string.change_password_msg_password_8_character)
            pass != rePass -> getString(R.string.change_password_msg_confirm_password_not_match)
            else -> null
        }
    }
}
