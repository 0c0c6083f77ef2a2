/*
 * Tests the scenario settings screen for one room. The helper logs in, opens the screen for
 * "Living room" and waits until the view model's good-morning scenario is loaded, and the tests
 * then treat the lists as filled. Switches are looked up by list id and row index. One test checks
 * that saved choices and defaults are shown. The other saves a switch change to the back end, then
 * checks that a failed save turns the switch back and shows a snackbar.
 */
package jp.co.zalralor.iot.droom.features.settings

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.SwitchCompat

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.settings.scenario.ScenarioSettingActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class ScenarioSettingTest {

    @get:Rule
    val harness = Harness()

    /**
     * A getter, so each use reads the current account from the back end's state, including changes
     * made earlier in the test.
     */
    private val account get() = harness.backend.state.accounts[State.EMAIL]!!

    private fun scenarios(): ScenarioSettingActivity {
        harness.logIn()
        val args = Bundle().apply { putString("extra_list_room", "Living room") }
        val screen = harness.launch(ScenarioSettingActivity::class.java, Intent().putExtra("extra_args", args))
        // Waits on the view model's loaded value rather than on views, since the lists are only
        // filled after the back end answers.
        harness.waitFor("the scenarios") { screen.mViewModel.goodMorningScenario.value != null }
        return screen
    }

    /**
     * Returns the swActive switch in the given row of the list with that id.
     */
    private fun ScenarioSettingActivity.switch(list: Int, row: Int): SwitchCompat =
        harness.row(findViewById(list), row).findViewById(R.id.swActive)

    @Test
    fun eachScenarioShowsTheServersChoiceOrTheDefaults() {
        // Seeds the at-home scenario for Living room before the screen loads, keyed by scenario
        // name and room. The asserts expect rvScenarioNight to show this map while the other lists
        // show their defaults.
        account.scenarios["scenario_at_home" to "Living room"] = linkedMapOf("aircon" to "on", "light" to "off")
        val screen = scenarios()

        assertTrue(screen.switch(R.id.rvScenarioNight, 0).isChecked)
        assertFalse(screen.switch(R.id.rvScenarioNight, 1).isChecked)
        assertTrue(screen.switch(R.id.rvGoodMorning, 0).isChecked)
        assertTrue(screen.switch(R.id.rvGoodMorning, 1).isChecked)
        assertFalse(screen.switch(R.id.rvGoodNight, 0).isChecked)
        assertTrue(screen.switch(R.id.rvScenarioMorning, 1).isEnabled)
    }

    @Test
    fun aSwitchSavesTheScenarioAndARefusalTurnsItBack() {
        val screen = scenarios()
        val aircon = screen.switch(R.id.rvScenarioNight, 0)

        // The switch is marked pressed before the click, as a user's touch would leave it.
        aircon.isPressed = true
        aircon.performClick()

        harness.waitFor("the saved scenario") { account.scenarios["scenario_at_home" to "Living room"] != null }
        // Turning the aircon row on saves the whole scenario, with the light row's off value
        // included.
        assertEquals(mapOf("aircon" to "on", "light" to "off"), account.scenarios["scenario_at_home" to "Living room"])

        harness.backend.state.failing["/api/v2/app/scenarios/scenario_good_night"] = 500
        val light = screen.switch(R.id.rvGoodNight, 1)
        light.isPressed = true
        light.performClick()
        // Both must hold: the switch reads unchecked again and an error snackbar is shown.
        harness.waitFor("the switch to turn back") { !screen.switch(R.id.rvGoodNight, 1).isChecked && harness.snackbar(screen) != null }
    }
}
