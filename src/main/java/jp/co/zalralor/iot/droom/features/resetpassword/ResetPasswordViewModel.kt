/*
 * Runs the password-reset request for the activity and publishes its state through three LiveData
 * fields. The loading operator drives loading, success sets completed to true, and failure posts
 * the throwable to error. The chain is built inside BaseViewModel's rx block.
 */
package jp.co.zalralor.iot.droom.features.resetpassword

import android.app.Application
import androidx.lifecycle.MutableLiveData
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.utils.loading
import jp.co.zalralor.iot.droom.utils.async

class ResetPasswordViewModel(context: Application, private val repository: Repository): BaseViewModel(context) {

    val loading: MutableLiveData<Boolean> = MutableLiveData()
    val error: MutableLiveData<Throwable> = MutableLiveData()
    val completed: MutableLiveData<Boolean> = MutableLiveData()

    fun resetPassword(email : String) {
        rx {
            repository.resetPassword(email)
                .async()
                .loading(loading)
                .subscribe({completed.value = true}, {error.value = it})
        }
    }
}
