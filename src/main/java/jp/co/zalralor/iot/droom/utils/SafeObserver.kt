/*
 * Observer that forwards only non-null values to the given lambda and skips nulls.
 */
package jp.co.zalralor.iot.droom.utils

import androidx.lifecycle.Observer

class SafeObserver<T>(val mNotifier: (t: T) -> Unit) : Observer<T> {

    override fun onChanged(t: T?) {
        t?.let {
            mNotifier.invoke(it)
        }
    }
}
