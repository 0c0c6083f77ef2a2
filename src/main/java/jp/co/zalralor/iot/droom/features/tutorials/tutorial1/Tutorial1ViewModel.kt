/*
 * Holds navigation state for the first tutorial: next() publishes the second tutorial activity's
 * class, which the observing activity opens.
 */
package jp.co.zalralor.iot.droom.features.tutorials.tutorial1

import android.app.Application

import androidx.lifecycle.MutableLiveData

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.features.tutorials.tutorial2.Tutorial2Activity

import kotlin.reflect.KClass

class Tutorial1ViewModel(context: Application) : BaseViewModel(context) {
    val nextScreen = MutableLiveData<KClass<*>>()

    fun next() {
        // The LiveData value setter must be called on the main thread, which holds here because
        // next() runs from a click listener.
        nextScreen.value = Tutorial2Activity::class
    }
}
