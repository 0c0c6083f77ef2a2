package jp.co.zalralor.iot.droom.utils

import androidx.lifecycle.Observer

class SafeObserver(val mNotifier: (t: Any) -> Any) : Observer<Any> {

    override fun onChanged(t: Any?) {
        // Nulls are dropped, so mNotifier only ever receives non-null values.
        t?.let {
            mNotifier.invoke(it)
        }
    }
}
