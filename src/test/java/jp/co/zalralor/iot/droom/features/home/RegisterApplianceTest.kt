/*
 * Drives registering a second light from Home's second-light tab, through the maker list and the
 * infrared code list, trying codes until one is confirmed. The backend's state records each test
 * signal as a (code, MAC) pair and keeps the saved appliances. The test checks both what the app
 * sent and what it stored, then starts the Home intent the flow ends on.
 */
package jp.co.zalralor.iot.droom.features.home

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.selectinfrared.SelectInfraredActivity
import jp.co.zalralor.iot.droom.features.selectmaker.SelectMakerActivity

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class RegisterApplianceTest {

    @get:Rule
    val harness = Harness()


    /**
     * Waits for the signal count and for a showing dialog, because the next steps click buttons
     * inside that latest dialog.
     */
    private fun waitForTestSignals(count: Int) =
        harness.waitFor("test signal $count") { harness.backend.state.testSignals.size >= count && ShadowDialog.getLatestDialog()?.isShowing == true }

    @Test
    fun registerTheSecondLightByTryingItsCodes() {
        val home = harness.openHome()
        harness.page(home, Tab.LIGHT_BULB_TWO).requireView().findViewById<View>(R.id.btnChooseConnection).performClick()
        val makers = harness.follow(home) as SelectMakerActivity

        harness.row(makers.findViewById(R.id.rvSelectMaker), 0).performClick()
        val codes = harness.follow(makers) as SelectInfraredActivity
        harness.row(codes.findViewById(R.id.rvSelectInfrared), 0).performClick()
        waitForTestSignals(1)
        assertEquals("light-c1" to State.MAC, harness.backend.state.testSignals.last())

        // Reporting an error in the test dialog makes the app send the next code, light-c2, as the
        // second signal.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvTestSignalError).performClick()
        waitForTestSignals(2)
        assertEquals("light-c2", harness.backend.state.testSignals.last().first)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvTestSignalSuccess).performClick()

        val next = harness.nextStarted(codes)
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // single fails when there is no light with sequence number 2, or more than one.
        val light = harness.backend.state.accounts[State.EMAIL]!!.appliances.single { it.type == "light" && it.sequenceNumber == 2 }
        assertEquals("light-c2", light.deviceId)
        val newHome = harness.start(next) as HomeActivity
        // The tab index is computed with the electricity tab shown (true).
        harness.waitFor("the second light's tab") { newHome.mViewModel.currentTab.value == Tab.LIGHT_BULB_TWO.getRealIndex(true) }
    }
}
