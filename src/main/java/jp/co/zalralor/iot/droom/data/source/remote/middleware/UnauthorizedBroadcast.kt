/*
 * Ties a local receiver to one activity's lifecycle. The constructor adds it as an observer,
 * ON_START registers it with the in-process broadcast manager, and ON_STOP removes it, so a
 * stopped activity misses the broadcast.
 */
package jp.co.zalralor.iot.droom.data.source.remote.middleware

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.co.zalralor.iot.droom.Injection
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.utils.rootTo

/**
 * While its activity is started, answers the "action_unauthorized" broadcast (an HTTP 401) by
 * clearing the session and opening Login. [UnauthorizedBroadcast_LifecycleAdapter] calls
 * [register] and [unregister].
 */
class UnauthorizedBroadcast(private val activity: Activity, lifecycle: Lifecycle) :
    BroadcastReceiver(), LifecycleObserver {

    init {
        // Without this line the lifecycle never calls register, and the receiver hears nothing.
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun register() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, IntentFilter(ACTION_UNAUTHORIZED))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The session is cleared before navigating because rootTo finishes this activity. On Login
        // itself only the clearing runs, so Login is not started again on top of itself.
        Injection.provideSharedPrefs(activity).clear()
        if (activity !is LoginActivity) activity.rootTo(LoginActivity::class)
    }

    companion object {
        const val ACTION_UNAUTHORIZED = "action_unauthorized"
    }
}
