/*
 * LiveData helpers for clearing a value, re-emitting the current value so observers run again, and
 * observing only until the first non-null value arrives.
 */
package jp.co.zalralor.iot.droom.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

fun<T: Any> MutableLiveData<T>.reset() {
    value = null
}

/**
 * LiveData needing one Value Observed, then remove observer
 */
fun <T> LiveData<T>.observeOnceNotIncludeNull(lifecycleOwner: LifecycleOwner, observer: Observer<in T>) {
    val wrapper = object : Observer<T> {
        override fun onChanged(t: T?) {
            if (t != null) {
                observer.onChanged(t)
                // The wrapper is removed only after a non-null delivery, so null emissions leave
                // it attached and waiting.
                removeObserver(this)
            }
        }
    }

    observe(lifecycleOwner, wrapper)
}

fun <T> MutableLiveData<T>.notifyValueChanged() {
    this.value = this.value
}
