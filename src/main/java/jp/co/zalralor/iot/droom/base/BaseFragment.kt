/*
 * A base fragment that calls onEvent after onActivityCreated and collects the disposables returned
 * by rx. A null result from rx is skipped. All collected subscriptions are cleared in onStop.
 */
package jp.co.zalralor.iot.droom.base

import android.os.Bundle

import androidx.fragment.app.Fragment

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Wraps basic [Fragment]
 */
abstract class BaseFragment : Fragment() {

    val disposable = CompositeDisposable()

    fun rx(block: () -> Disposable?) {
        block()?.let { disposable.add(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        onEvent()
    }

    abstract fun onEvent()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStop() {
        disposable.clear()
        super.onStop()
    }
}
