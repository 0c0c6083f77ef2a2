package jp.co.zalralor.iot.droom.common

import android.os.Bundle
import android.view.View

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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import standin.backend.State

/** Firebase Analytics as the app reaches it: every logged event, in order. */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to (params ?: Bundle())
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class AnalyticsTest {

    @get:Rule
    val harness = Harness()

    private fun event(name: String): Bundle {
        harness.waitFor("the $name event") { ShadowFirebaseAnalytics.events.any { it.first == name } }
        return ShadowFirebaseAnalytics.events.last { it.first == name }.second
    }

    @Test
    fun theJobsEventsReachFirebaseWithTheirParameters() {
        ShadowFirebaseAnalytics.events.clear()
        val home = harness.openHome()
        val account = harness.backend.state.accounts[State.EMAIL]!!

        harness.page(home, Tab.TELEVISION).requireView().findViewById<View>(R.id.tvBS).performClick()
        home.findViewById<View>(R.id.ivSetting).performClick()

        val control = event("appliance_control")
        assertEquals(account.userId, control.getString("monoplus_user_id"))
        assertEquals(State.CONTRACT, control.getString("contract_number"))
        assertEquals("Living room", control.getString("rooms"))
        assertEquals("tv", control.getString("appliance_type"))
        assertEquals("1", control.getString("sequence_number"))
        assertEquals("tv_bs", control.getString("home_electronic_logs"))
        assertEquals(State.CONTRACT, event("setting").getString("contract_number"))
        assertEquals("Living room", event("tv_workingtime").getString("rooms"))
    }
}
