package jp.co.zalralor.iot.droom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.weigan.loopview.LoopView

import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.data.source.local.SharedPrefs
import jp.co.zalralor.iot.droom.features.ViewModelFactory

import com.google.firebase.provider.FirebaseInitProvider

import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

import standin.backend.BackendStandIn

import java.time.Duration

/**
 * Runs the app against the back-end stand-in on 127.0.0.1: a fresh back end, fresh preferences and
 * fresh singletons for every test.
 */
class Harness : ExternalResource() {

    /** A back end of this test's own, so that requests left from the last test cannot reach it. */
    lateinit var backend: BackendStandIn
        private set

    override fun before() {
        backend = BackendStandIn().start()
        System.setProperty(Constants.BACKEND_URL_SETTING, backend.url)
        clearSingleton(Repository::class.java, "cachedInstance")
        clearSingleton(ViewModelFactory::class.java, "INSTANCE")
        // A snackbar left showing by the last test's screens would hold back every new one.
        clearSingleton(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager")
        startFirebase()
    }

    override fun after() {
        backend.stop()
    }

    private fun clearSingleton(owner: Class<*>, field: String) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** Lets the main looper run, in steps of fake time, until [done] holds or real time runs out. */
    fun waitFor(what: String = "the app", seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Waits for [from] to start another activity and returns the intent; permission requests are passed over. */
    fun nextStarted(from: Activity, seconds: Long = 10): Intent {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}", seconds) {
            next = shadowOf(from).nextStartedActivity
            if (next?.action == "android.content.pm.action.REQUEST_PERMISSIONS") next = null
            next != null
        }
        return next!!
    }

    /** Follows [from] to the activity it starts, and brings that one up. */
    fun follow(from: Activity, seconds: Long = 10): Activity = start(nextStarted(from, seconds))

    /** Brings up the activity that [intent] names, as the system would. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
    }

    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()

    /** Drives the lifecycle of an activity that [start] brought up. */
    fun controller(activity: Activity) = controllers.getValue(activity)

    /** The row of [list] at [index], once the list has laid it out. */
    fun row(list: RecyclerView, index: Int): View {
        var row: View? = null
        waitFor("row $index") {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            row = list.findViewHolderForAdapterPosition(index)?.itemView
            row != null
        }
        return row!!
    }

    /** Stops the room wheel of the sheet that shows at [index], as a scroll would, and taps OK. */
    fun chooseOnWheel(index: Int) {
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<LoopView>(R.id.lvChangeRoom).apply {
            value = index
            (NumberPicker::class.java.getDeclaredField("mOnValueChangeListener").apply { isAccessible = true }
                .get(this) as NumberPicker.OnValueChangeListener).onValueChange(this, 0, index)
        }
        sheet.findViewById<View>(R.id.btOK).performClick()
    }

    /** The text of the snackbar that [activity] shows, or null. */
    fun snackbar(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun prefs() = SharedPrefs(RuntimeEnvironment.getApplication())

    fun logIn(email: String = standin.backend.State.EMAIL) {
        val token = java.util.UUID.randomUUID().toString()
        backend.state.tokens[token] = email
        prefs().accessToken = token
    }

    companion object {
        /** What the device does at process start and Robolectric does not: run Firebase's provider. */
        fun startFirebase() {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.co.zalralor.iot.droom.firebaseinitprovider")
        }
    }
}
