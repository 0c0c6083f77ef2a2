package jp.co.zalralor.iot.droom.features.home

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.aircondition.AirConditionFragment
import jp.co.zalralor.iot.droom.features.home.lightbulb.LightBulbFragment
import jp.co.zalralor.iot.droom.views.CircleLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import standin.backend.Appliance
import standin.backend.State

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppliancesTest {

    @get:Rule
    val harness = Harness()

    private val account get() = harness.backend.state.accounts[State.EMAIL]!!

    /**
     * Finds the appliance by type and sequence number; first() throws if the account has no match.
     */
    private fun applianceId(type: String, sequence: Int = 1) = account.appliances.first { it.type == type && it.sequenceNumber == sequence }.id

    /** Taps [id] on [page] and waits for the command that it sends. */
    private fun Fragment.tap(id: Int): String {
        // The count before the click, so the wait below only accepts a command sent by this tap.
        val sent = harness.backend.state.commands.size
        requireView().findViewById<View>(id).performClick()
        // Throws ClassCastException for a fragment that is not a BaseHomeFragment.
        val home = (this as BaseHomeFragment).mViewModel
        harness.waitFor("the command") { harness.backend.state.commands.size > sent && home.loading.value == false }
        return harness.backend.state.commands.last().code
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun choose(index: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Selects the entry as a user tap would and then presses OK; it needs the latest dialog to
        // be an AndroidX AlertDialog with a list.
        dialog.listView.performItemClick(null, index, index.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theAirConditionerShowsTheServersStateAndIsOperated() {
        // The page should start from the seeded heat_24, which gives heating at 24.
        harness.backend.state.latestCodes[applianceId("aircon")] = "heat_24"
        harness.backend.state.aircon = "on"
        val home = harness.openHome()
        val ac = harness.page(home, Tab.AIR_CONDITION) as AirConditionFragment
        harness.waitFor("the air conditioner's state") { ac.text(R.id.tvPresetTemperature) == "24" }
        assertEquals(home.getString(R.string.air_condition_air_heating), ac.text(R.id.tvMode))
        assertEquals(home.getString(R.string.air_condition_off), ac.text(R.id.tvTurnOn))
        assertEquals("27", ac.text(R.id.tvCurrentTemperature))

        assertEquals("stop", ac.tap(R.id.ivTurnOn))
        harness.waitFor("the power label") { ac.text(R.id.tvTurnOn) == home.getString(R.string.air_condition_on) }
        // The second power tap resends the last mode and temperature code rather than a plain
        // "on".
        assertEquals("heat_24", ac.tap(R.id.ivTurnOn))

        ac.requireView().findViewById<View>(R.id.ivMode).performClick()
        val sent = harness.backend.state.commands.size
        // Entry 0 is cooling, and the temperature of 24 is kept in the code.
        choose(0)
        harness.waitFor("the mode command") { harness.backend.state.commands.size > sent }
        assertEquals("cool_24", harness.backend.state.commands.last().code)
        harness.waitFor("the cooling label") { ac.text(R.id.tvMode) == home.getString(R.string.air_condition_air_conditioning) }

        ac.requireView().findViewById<View>(R.id.tvPresetTemperature).performClick()
        val before = harness.backend.state.commands.size
        // Entry 6 is expected to give 28 degrees.
        choose(6)
        harness.waitFor("the temperature command") { harness.backend.state.commands.size > before }
        assertEquals("cool_28", harness.backend.state.commands.last().code)
        harness.waitFor("the new temperature") { ac.text(R.id.tvPresetTemperature) == "28" }
        ac.requireView().findViewById<View>(R.id.tvPresetTemperature).performClick()
        val kept = harness.backend.state.commands.size
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        harness.waitFor("the same temperature") { harness.backend.state.commands.size > kept }
        assertEquals("cool_28", harness.backend.state.commands.last().code)

        assertEquals("wind", ac.tap(R.id.ivAirFlow))
        assertTrue(harness.backend.state.commands.all { it.homeElectronicId == applianceId("aircon") })
    }

    @Test
    fun aWingTappedJustBeforeLeavingHomeIsLetGo() {
        val home = harness.openHome()
        val circle = (harness.page(home, Tab.AIR_CONDITION) as AirConditionFragment).requireView().findViewById<CircleLayout>(R.id.clAC)
        // Drawing first gives the circle its measured size, so the touch below lands on a wing.
        circle.draw(Canvas(Bitmap.createBitmap(circle.width, circle.height, Bitmap.Config.ARGB_8888)))

        // The touch is at the horizontal centre and 0.48 × width above the vertical centre; for a
        // 1000 × 1000 circle that is (500, 20), near the top edge.
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, circle.width / 2f, circle.height / 2f - circle.width * 0.48f, 0))
        assertEquals(home.getString(R.string.code_ac_little_cold), circle.tag)
        // Home is destroyed while the press is still under way.
        harness.controller(home).pause().stop().destroy()

        // Runs anything posted during the next 200 ms after home is gone; the test passes if none
        // of it throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun heatingKeepsTheTemperatureWithinItsRange() {
        harness.backend.state.latestCodes[applianceId("aircon")] = "cool_29"
        val ac = harness.page(harness.openHome(), Tab.AIR_CONDITION) as AirConditionFragment
        // 29 is kept as the cooling temperature.
        harness.waitFor("the air conditioner's state") { ac.text(R.id.tvPresetTemperature) == "29" }

        ac.requireView().findViewById<View>(R.id.ivMode).performClick()
        val sent = harness.backend.state.commands.size
        choose(1)

        harness.waitFor("the mode command") { harness.backend.state.commands.size > sent }
        // Switching to heating is expected to bring 29 down to 27, the top of heating's range.
        assertEquals("heat_27", harness.backend.state.commands.last().code)
    }

    @Test
    fun aRefusedCommandIsShownOnTheScreen() {
        val home = harness.openHome()
        val tv = harness.page(home, Tab.TELEVISION)
        harness.backend.state.failing["/api/v2/app/commands"] = 500

        tv.requireView().findViewById<View>(R.id.tvBS).performClick()

        harness.waitFor("the snackbar") { harness.snackbar(home) != null }
        assertEquals("The server is down.", harness.snackbar(home))
    }

    @Test
    fun theTelevisionSendsEachButtonsCode() {
        val tv = harness.page(harness.openHome(), Tab.TELEVISION)

        assertEquals("tv_on", tv.tap(R.id.ivShutDown))
        // The same button sends tv_on and then tv_off, alternating.
        assertEquals("tv_off", tv.tap(R.id.ivShutDown))
        assertEquals("tv_bs", tv.tap(R.id.tvBS))
        assertEquals("tv_12", tv.tap(R.id.tvNumberTwelve))
        assertEquals("tv_volume_up", tv.tap(R.id.ivVolumePlus))
        assertTrue(harness.backend.state.commands.all { it.homeElectronicId == applianceId("tv") })
    }

    @Test
    fun eachLightSwitchesItsOwnLight() {
        // The second light is added before home opens, so the page for light 2 is built.
        account.appliances += Appliance(harness.backend.state.newId(), "light-2", "Light 2", "light", "Living room", 2)
        val home = harness.openHome()
        val first = harness.page(home, Tab.LIGHT_BULB_ONE) as LightBulbFragment
        val second = harness.page(home, Tab.LIGHT_BULB_TWO) as LightBulbFragment

        assertEquals("light_on", first.tap(R.id.ivLightSwitcher))
        assertTrue(first.requireView().findViewById<ImageView>(R.id.ivLightSwitcher).isSelected)
        assertEquals("light_off", first.tap(R.id.ivLightSwitcher))
        // Each page sends to the appliance with its own sequence number.
        assertEquals(applianceId("light", 1), harness.backend.state.commands.last().homeElectronicId)

        assertEquals("light_on", second.tap(R.id.ivLightSwitcher))
        assertEquals(applianceId("light", 2), harness.backend.state.commands.last().homeElectronicId)
    }
}
