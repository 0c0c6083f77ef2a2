/*
 * Checks that analytics events the app logs reach Firebase with their parameters and are also
 * written to the measurement library's own database. The shadow records every logEvent call in a
 * list held by its companion object and then hands the call on to the real FirebaseAnalytics, so
 * the library keeps running. The shadow never clears that list, so the test clears it before it
 * acts. The test then binds the measurement service, opens home and taps a television button and
 * the settings icon. Finally it reads the recorded parameters through event() and polls the
 * library's SQLite file through measuredEvents().
 */
package jp.co.zalralor.iot.droom.common

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View

import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.analytics.FirebaseAnalytics

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.openHome
import jp.co.zalralor.iot.droom.features.home.page

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

import standin.backend.State

/** Firebase Analytics as the app reaches it: every logged event, in order, handed on to the library. */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    /**
     * The FirebaseAnalytics instance this shadow stands for; reflector needs it to reach the real
     * method.
     */
    @RealObject
    private lateinit var analytics: FirebaseAnalytics

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // A null params is stored as an empty Bundle so the assertions can call getString without
        // a null check, while the library still receives the original null.
        events += name to (params ?: Bundle())
        // @Direct runs the real logEvent and skips this shadow; otherwise the call would come
        // straight back here and recurse.
        reflector(Library::class.java, analytics).logEvent(name, params)
    }

    @ForType(FirebaseAnalytics::class)
    interface Library {
        @Direct
        fun logEvent(name: String, params: Bundle?)
    }

    companion object {
        /**
         * Shared by every shadowed instance and filled in call order, so the last entry is the
         * newest event.
         */
        val events = mutableListOf<Pair<String, Bundle>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class AnalyticsTest {

    @get:Rule
    val harness = Harness()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls until an event with this name has been recorded, then returns the parameters of its
     * latest occurrence, so a repeated event yields its newest values.
     */
    private fun event(name: String): Bundle {
        harness.waitFor("the $name event") { ShadowFirebaseAnalytics.events.any { it.first == name } }
        return ShadowFirebaseAnalytics.events.last { it.first == name }.second
    }

    /** As a device does: grants the install-time permissions and binds the in-app measurement service. */
    private fun measurementService() {
        // Grants the permissions, builds the service through its lifecycle and registers its
        // binder, so that a bindService call for AppMeasurementService receives this binder.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val service = Robolectric.setupService(AppMeasurementService::class.java)
        val binder = service.onBind(Intent("com.google.android.gms.measurement.START"))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppMeasurementService::class.java), binder)
    }

    private fun measuredEvents(): List<String> {
        // Returns an empty list while the file does not exist yet, and opens any existing file
        // read-only so reading it cannot create it; use closes both the cursor and the database.
        val file = app.getDatabasePath("google_app_measurement.db")
        if (!file.exists()) return emptyList()
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name FROM raw_events", null).use { rows ->
                generateSequence { if (rows.moveToNext()) rows.getString(0) else null }.toList()
            }
        }
    }

    @Test
    fun theAppsEventsReachFirebaseWithTheirParameters() {
        ShadowFirebaseAnalytics.events.clear()
        measurementService()
        val home = harness.openHome()
        val account = harness.backend.state.accounts[State.EMAIL]!!

        // The BS button is expected to log appliance_control and the settings icon to log setting.
        harness.page(home, Tab.TELEVISION).requireView().findViewById<View>(R.id.tvBS).performClick()
        home.findViewById<View>(R.id.ivSetting).performClick()

        val control = event("appliance_control")
        assertEquals(account.userId, control.getString("monoplus_user_id"))
        assertEquals(State.CONTRACT, control.getString("contract_number"))
        assertEquals("Living room", control.getString("rooms"))
        assertEquals("tv", control.getString("appliance_type"))
        // Parameters arrive as strings, so the sequence number is compared as "1" and not as 1.
        assertEquals("1", control.getString("sequence_number"))
        assertEquals("tv_bs", control.getString("home_electronic_logs"))
        assertEquals(State.CONTRACT, event("setting").getString("contract_number"))
        assertEquals("Living room", event("tv_workingtime").getString("rooms"))
        // Polled rather than checked once, since the library may write the row after logEvent has
        // returned.
        harness.waitFor("the library's measurement database") { "appliance_control" in measuredEvents() }
    }
}
