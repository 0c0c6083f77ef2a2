package jp.co.zalralor.iot.droom.base

import android.app.Application

import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import jp.co.zalralor.iot.droom.App
import jp.co.zalralor.iot.droom.common.Analytics

/**
 * Process base [ViewModel] component that aims to retain behavior
 * For example: Disposable, Map or other objects
 *
 * High level idea that: Whenever we have quantity of action for binding
 * with a screen, we should refactor / work out that functionality to
 * ViewModel, when it's not the case (e.g we just show and request data from API)
 * ViewModel is optional.
 *
 */
abstract class BaseViewModel(context: Application): AndroidViewModel(context) {

    fun getString(@StringRes res: Int): String {
        // The application is cast to App; any other Application class throws ClassCastException.
        return getApplication<App>().getString(res)
    }

    /**
     * Stays null until set from outside; rx throws until then.
     */
    var disposable: CompositeDisposable? = null

    /**
     * Reading this before setFirebaseAnalyticsInstant throws UninitializedPropertyAccessException.
     */
    lateinit var mAnalytics: Analytics

    fun rx(block: () -> Disposable?) {
        // The check comes before block() runs, so no subscription starts while the composite is
        // missing.
        if (disposable == null) {
            throw IllegalArgumentException("No worry! You've just forgot inject disposable, DO IT!")
        }
        block()?.let { ds ->
            disposable?.add(ds)
        }
    }

    fun setFirebaseAnalyticsInstant(analytics: Analytics) {
        this.mAnalytics = analytics
    }
}
