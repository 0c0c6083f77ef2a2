/*
 * Drives the tutorial's final step: next() calls the repository's seenTutorial first, then emits
 * LoginActivity for the observing screen to navigate to.
 */
package jp.co.zalralor.iot.droom.features.tutorials.tutorial2

import android.app.Application
import androidx.lifecycle.MutableLiveData
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import kotlin.reflect.KClass

class Tutorial2ViewModel(context: Application, private val mRepository: Repository) : BaseViewModel(context) {
    val nextScreen = MutableLiveData<KClass<*>>()

    fun next() {
        mRepository.seenTutorial()
        nextScreen.value = LoginActivity::class
    }
}
