package jp.co.zalralor.iot.droom.features.home

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.tabs.TabLayout

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterElectronicFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @get:Rule
    val harness = Harness()

    @Test
    fun homeShowsTheRoomAndItsAppliances() {
        val home = harness.openHome()

        assertEquals("Living room", home.findViewById<TextView>(R.id.tvRoomName).text.toString())
        // The electricity tab makes five tabs; without it there are four.
        assertEquals(5, home.findViewById<TabLayout>(R.id.tabs).tabCount)
        // Light 2 is not registered, so its page offers registration.
        assertTrue(harness.page(home, Tab.LIGHT_BULB_TWO) is RegisterElectronicFragment)
        harness.page(home, Tab.TELEVISION)
        // The markers are checked only once light 2's marker is hidden, so the tab views have been
        // updated.
        harness.waitFor("the registration markers") { home.tabView(Tab.LIGHT_BULB_TWO).findViewById<View>(R.id.vDevice).visibility != View.VISIBLE }
        listOf(Tab.AIR_CONDITION, Tab.TELEVISION, Tab.LIGHT_BULB_ONE).forEach {
            assertEquals(it.name, View.VISIBLE, home.tabView(it).findViewById<View>(R.id.vDevice).visibility)
        }
    }

    @Test
    fun withoutTheElectricityPageTheAppliancesMoveUp() {
        harness.backend.state.accounts[State.EMAIL]!!.webView = false

        val home = harness.openHome()

        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        assertEquals(4, tabs.tabCount)
        assertEquals(home.getString(R.string.air_condition), tabs.getTabAt(0)!!.customView!!.findViewById<TextView>(R.id.tvDevice).text)
        assertTrue(harness.page(home, Tab.LIGHT_BULB_TWO) is RegisterElectronicFragment)
    }

    /**
     * Opens the room picker and chooses an entry on its wheel.
     */
    private fun HomeActivity.chooseOnTheWheel(index: Int) {
        findViewById<View>(R.id.lnLocation).performClick()
        harness.chooseOnWheel(index)
    }

    @Test
    fun theRoomWheelSwitchesRoom() {
        // A second room, so wheel entry 1 is Bedroom.
        harness.backend.state.accounts[State.EMAIL]!!.remotes["Bedroom"] = "a0b1c2d3e4f6"
        val home = harness.openHome()

        home.chooseOnTheWheel(1)

        val next = harness.nextStarted(home)
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        val args = next.getBundleExtra("extra_args")!!
        // Home is restarted with the chosen position and the full room list.
        assertEquals(1, args.getInt("extra_position_room"))
        assertEquals("Bedroom", args.getParcelableArrayList<Room>("extra_list_room")!![1].roomName)
    }

    @Test
    fun theWheelsLastEntryAddsARemote() {
        val home = harness.openHome()

        // With only one room, entry 1 is the last one, which adds a remote.
        home.chooseOnTheWheel(1)

        val next = harness.nextStarted(home)
        assertEquals(ConnectRemoteSelectTypeActivity::class.java.name, next.component?.className)
        assertTrue(next.getBundleExtra("extra_args")!!.getBoolean("extra_from_home"))
    }

    @Test
    fun theGoogleHomeTutorialComesOnceThenTheServersDialog() {
        harness.backend.state.accounts[State.EMAIL]!!.dialog = mapOf("title" to "Maintenance", "message" to "Tonight 2:00-3:00")
        // tutorialSeen = false makes home show the Google Home tutorial first.
        val home = harness.openHome(tutorialSeen = false)

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTut1Next).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTut2Next).performClick()

        // Completing both steps stores the tutorial as seen.
        assertTrue(harness.prefs().googleHomeTut)
        harness.waitFor("the server's dialog") {
            // Not every shown dialog has tv_title, hence the safe call.
            ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.tv_title)?.text == "Maintenance" }
        }
    }
}
