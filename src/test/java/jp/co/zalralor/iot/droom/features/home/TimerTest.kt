/*
 * Checks the air conditioner's timer page against the timers stored in the backend. A timer is put
 * in the account before Home opens, and openTimer reaches the page through Home's air-con tab. The
 * page's four digit views are read back as one string, and a time picked in the dialog is saved
 * and then read back from the account. The account and acId getters re-read backend state on each
 * call, so every wait sees current values.
 */
package jp.co.zalralor.iot.droom.features.home

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.timer.TimerFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import standin.backend.State
import standin.backend.Timer

@RunWith(RobolectricTestRunner::class)
class TimerTest {

    @get:Rule
    val harness = Harness()

    private val account get() = harness.backend.state.accounts[State.EMAIL]!!
    private val acId get() = account.appliances.first { it.type == "aircon" }.id

    private fun openTimer(): TimerFragment {
        val home = harness.openHome()
        harness.page(home, Tab.AIR_CONDITION).requireView().findViewById<View>(R.id.ivTimer).performClick()
        return harness.page(home, Tab.AIR_CONDITION, TimerFragment::class.java) as TimerFragment
    }

    /**
     * Joins tens of hour, hour, tens of minute and minute, so 07:30 reads as "0730".
     */
    private fun TimerFragment.digits() = listOf(R.id.tvTenOfHour, R.id.tvHour, R.id.tvTenOfMinute, R.id.tvMinute)
        .joinToString("") { requireView().findViewById<TextView>(it).text }

    private fun TimerFragment.pick(hour: Int, minute: Int) {
        requireView().findViewById<View>(R.id.llTimer).performClick()
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<NumberPicker>(R.id.npHour).value = hour
        picker.findViewById<NumberPicker>(R.id.npMinute).value = minute
        picker.findViewById<View>(R.id.btnOk).performClick()
    }

    @Test
    fun readTheRoomsTimerAndSetItsTimes() {
        // The assertions below read 07:30 back as on and 18:00 as atHome, and the on time is the
        // one displayed first.
        account.timers[acId] = Timer(7, "07:30", null, "18:00")
        val timer = openTimer()
        harness.waitFor("the timer") { timer.digits() == "0730" }
        val save = timer.requireView().findViewById<View>(R.id.btnConfig)
        // Save starts disabled when nothing has changed and is enabled only after a new pick.
        assertFalse(save.isEnabled)

        // Switches the display to the off time, so the pick below sets off and leaves on and
        // atHome as they were.
        timer.requireView().findViewById<View>(R.id.tvOff).performClick()
        timer.pick(23, 5)
        assertEquals("2305", timer.digits())
        assertTrue(save.isEnabled)
        save.performClick()

        harness.waitFor("the saved timer") { account.timers[acId]?.off == "23:05" }
        assertEquals("07:30", account.timers[acId]!!.on)
        assertEquals("18:00", account.timers[acId]!!.atHome)
        // Once the save finishes, the button goes back to disabled.
        harness.waitFor("the save button to rest") { !save.isEnabled }
    }

    @Test
    fun clearingATimeSavesItUnset() {
        account.timers[acId] = Timer(7, "07:30", null, null)
        val timer = openTimer()
        harness.waitFor("the timer") { timer.digits() == "0730" }

        // Cancel in the picker clears the shown time, and saving then stores on as null.
        timer.requireView().findViewById<View>(R.id.llTimer).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        timer.requireView().findViewById<View>(R.id.btnConfig).performClick()

        harness.waitFor("the cleared timer") { account.timers[acId]?.on == null }
    }
}
