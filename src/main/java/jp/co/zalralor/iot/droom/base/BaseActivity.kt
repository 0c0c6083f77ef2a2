/*
 * A base activity that applies the locale configuration when it is constructed and creates an
 * UnauthorizedBroadcast with its lifecycle in onCreate. It hands subclass setup to onEvent once
 * creation finishes. Subscriptions registered through rx are collected and disposed together in
 * onStop.
 */
package jp.co.zalralor.iot.droom.base

import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.source.remote.middleware.UnauthorizedBroadcast
import jp.co.zalralor.iot.droom.utils.LocaleUtils

/**
 * Wraps [AppCompatActivity]
 */
abstract class BaseActivity: AppCompatActivity() {

    /**
     * The init block runs in the constructor, before any lifecycle callback.
     */
    init {
        LocaleUtils.updateConfig(this)
    }

    val disposable =
        CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new instance is made on every onCreate and is not kept in a field.
        UnauthorizedBroadcast(this, lifecycle)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onEvent runs after onStart and state restoration, so views set up in onCreate already
        // exist.
        onEvent()
    }

    /**
     * [SupportActionBar](https://developer.android.com/training/appbar/setting-up)
     *
     * @param toolbar
     * @param titleRes
     * @param canBack
     */
    fun setupToolbar(toolbar: Toolbar, @StringRes titleRes: Int? = null, canBack: Boolean = true) {
        setSupportActionBar(toolbar)
        // The title shows only when titleRes is given. The back icon is set to ic_back even when
        // canBack is false, where it stays hidden.
        supportActionBar?.run {
            setDisplayShowTitleEnabled(titleRes != null)
            titleRes?.let { setTitle(it) }
            setDisplayHomeAsUpEnabled(canBack)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }
    }

    abstract fun onEvent()

    fun rx(block: () -> Disposable) {
        disposable.add(block())
    }

    override fun onStop() {
        // clear() disposes the subscriptions but keeps the container usable. onEvent runs only
        // from onPostCreate, so its subscriptions are not recreated after a stop and restart.
        disposable.clear()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Only the home button is handled, and it maps to back. Every other item returns
                // false without calling super.
                onBackPressed()
                return true
            }
        }

        return false
    }
}
