/*
 * Tests the settings screen's navigation. The helper logs in and opens it with two rooms, Living
 * room at position 0. tap clicks a view and returns the next started intent, so each tap uses up
 * one intent and the checks follow the taps in order. The tests cover the appliance entries and
 * the extras they pass, the scenario and chart entries and the web links, the chart entry hidden
 * by authorization, the licence list, choosing a room on the wheel, the extra last wheel entry
 * that adds a remote, and the disabled entries when no rooms are given.
 */
package jp.co.zalralor.iot.droom.features.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView


import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.selectmaker.SelectMakerActivity
import jp.co.zalralor.iot.droom.features.settings.scenario.ScenarioSettingActivity
import jp.co.zalralor.iot.droom.Injection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val harness = Harness()

    /**
     * Two rooms, so wheel index 2 falls past them onto the add-remote entry.
     */
    private val rooms = arrayListOf(Room("Living room", emptyList()), Room("Bedroom", emptyList()))

    private fun settings(): SettingsActivity {
        harness.logIn()
        val args = Bundle().apply { putParcelableArrayList("extra_list_room", rooms); putInt("extra_position_room", 0) }
        return harness.launch(SettingsActivity::class.java, Intent().putExtra("extra_args", args))
    }

    /**
     * Returns the intent that the click started; if the click starts nothing, the harness call is
     * what fails.
     */
    private fun SettingsActivity.tap(id: Int): Intent {
        findViewById<View>(id).performClick()
        return harness.nextStarted(this)
    }

    @Test
    fun theMakersEntryOpensTheMakersOfTheApplianceInThisRoom() {
        val screen = settings()

        val aircon = screen.tap(R.id.btnAirConSetting)
        val light = screen.tap(R.id.btnLightSettingTwo)

        assertEquals(SelectMakerActivity::class.java.name, aircon.component?.className)
        // The maker screen gets the device type and the room name as a string, taken from the room
        // at position 0.
        assertEquals("aircon", aircon.getBundleExtra("extra_args")!!.getString("extra_type_device"))
        assertEquals("Living room", aircon.getBundleExtra("extra_args")!!.getString("extra_list_room"))
        assertEquals("light", light.getBundleExtra("extra_args")!!.getString("extra_type_device"))
        // The second light entry passes device position 2.
        assertEquals(2, light.getBundleExtra("extra_args")!!.getInt("extra_device_position"))
    }

    @Test
    fun scenariosChartAndLinksOpenFromSettings() {
        val screen = settings()
        // The chart entry's visibility depends on the authorization answer, so the test waits
        // before tapping it.
        harness.waitFor("the chart entry") { screen.findViewById<View>(R.id.btnChartElectric).visibility == View.VISIBLE }

        assertEquals(ScenarioSettingActivity::class.java.name, screen.tap(R.id.btnScenarioSetting).component?.className)
        assertEquals(ChartElectricActivity::class.java.name, screen.tap(R.id.btnChartElectric).component?.className)
        // The policy, company and FAQ entries open their web pages as the intent's data URI.
        assertEquals("http://www.housing-company.example/privacy/privacy_policy/", screen.tap(R.id.btnPolicy).dataString)
        assertEquals("https://www.housing-company.example/company/", screen.tap(R.id.btnCompanyInfoYamato).dataString)
        assertEquals("https://residents-portal.example/users/faq/level3?id=211", screen.tap(R.id.btnFAQ).dataString)
    }

    @Test
    fun theChartEntryFollowsTheAuthorization() {
        // With chart turned off on the account, the authorization answer must hide the entry after
        // the request is seen.
        harness.backend.state.accounts[State.EMAIL]!!.chart = false
        val screen = settings()

        harness.waitFor("the authorization") { harness.backend.state.requests.contains("GET /api/v2/app/authorizations") }
        harness.waitFor("the chart entry to hide") { screen.findViewById<View>(R.id.btnChartElectric).visibility == View.GONE }
    }

    @Test
    fun theLicencesListTheLibraries() {
        val screen = settings()
        // Starts the licence screen from the tapped intent and casts it to the licence list
        // activity.
        val licences = harness.start(screen.tap(R.id.btnLicense)) as OssLicensesMenuActivity

        assertEquals(screen.getString(R.string.setting_open_license), licences.title)
        // The licence list is the first child of the content view.
        val list = licences.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertTrue(list.adapter.count > 5)
        // Needs more than five entries, and one of them must be Retrofit, which shows real library
        // licences are listed.
        assertTrue((0 until list.adapter.count).any { (list.adapter.getItem(it) as String).startsWith("Retrofit") })
    }

    /**
     * Opens the room wheel from the location row, then picks the entry at index.
     */
    private fun SettingsActivity.chooseRoom(index: Int) {
        findViewById<View>(R.id.lnLocation).performClick()
        harness.chooseOnWheel(index)
    }

    @Test
    fun theRoomSettingChoosesTheRoomOfTheSettings() {
        val screen = settings()

        screen.chooseRoom(1)

        assertEquals("Bedroom", screen.findViewById<TextView>(R.id.tvRoomName).text.toString())
        // The chosen position is saved through the repository, so it applies beyond this screen.
        assertEquals(1, Injection.provideRepository(RuntimeEnvironment.getApplication()).getSettingPositionRoom())
        assertEquals("Bedroom", screen.tap(R.id.btnTvSetting).getBundleExtra("extra_args")!!.getString("extra_list_room"))
    }

    @Test
    fun theRoomSettingsLastEntryAddsARemote() {
        val screen = settings()

        // Index 2 is one past the two rooms, which is the add-remote entry.
        screen.chooseRoom(2)

        val next = harness.nextStarted(screen)
        assertEquals(ConnectRemoteSelectTypeActivity::class.java.name, next.component?.className)
        // The remote flow is told it was opened from settings.
        assertTrue(next.getBundleExtra("extra_args")!!.getBoolean("extra_from_setting"))
    }

    @Test
    fun withoutRoomsTheApplianceEntriesAreOff() {
        harness.logIn()
        // Launched without extras, so the screen has no rooms to work with.
        val screen = harness.launch(SettingsActivity::class.java)

        listOf(R.id.btnAirConSetting, R.id.btnTvSetting, R.id.btnLightSettingOne, R.id.btnLightSettingTwo, R.id.btnScenarioSetting)
            .forEach { assertFalse(screen.findViewById<View>(it).isEnabled) }
        // Sign-out does not depend on rooms and stays enabled.
        assertTrue(screen.findViewById<View>(R.id.btnSignOut).isEnabled)
    }
}
