package jp.co.zalralor.iot.droom.features.splash

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.google.android.material.R as MaterialR

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.electricityconsumption.ElectricityConsumptionActivity
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.tutorials.tutorial1.Tutorial1Activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import standin.backend.Account
import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @get:Rule
    val harness = Harness()

    /**
     * The intent defaults to null, so the splash is launched as a plain start.
     */
    private fun startedFromSplash(intent: Intent? = null) = harness.nextStarted(harness.launch(SplashActivity::class.java, intent))

    @Test
    fun firstStartAsksTheVersionAndOpensTheTutorial() {
        // Nothing is set up, meaning no session and the tutorial not yet shown.
        val next = startedFromSplash()

        assertEquals(Tutorial1Activity::class.java.name, next.component?.className)
        assertTrue(harness.backend.state.requests.contains("GET /api/v2/app/versions"))
    }

    @Test
    fun loggedInOpensHomeWithTheRooms() {
        harness.logIn()

        val next = startedFromSplash()

        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // Home gets the account's rooms as a parcelable list under extra_args.
        val rooms = next.getBundleExtra("extra_args")!!.getParcelableArrayList<Room>("extra_list_room")!!
        assertEquals(listOf("Living room"), rooms.map { it.roomName })
    }

    @Test
    fun anOlderAppAsksForTheUpdateAndNoneGoesOnToLogin() {
        // The back end reports version 1.6.0 and the tutorial counts as shown, so the splash
        // reaches the update dialog rather than the tutorial.
        harness.backend.state.version = "1.6.0"
        harness.prefs().tutorialShowed = true
        val splash = harness.launch(SplashActivity::class.java)

        harness.waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button turns down the update, and the splash must continue to login.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        assertEquals(LoginActivity::class.java.name, harness.nextStarted(splash).component?.className)
    }

    @Test
    fun anAccountWithoutRoomsConnectsARemoteFirst() {
        // A new activated account with no rooms, so after login the splash must start the remote
        // connection flow instead of Home.
        harness.backend.state.accounts["new@example.com"] = Account("new@example.com", "password123").apply { activated = true }
        harness.logIn("new@example.com")

        assertEquals(ConnectRemoteSelectTypeActivity::class.java.name, startedFromSplash().component?.className)
    }

    @Test
    fun aLaunchForTheElectricityPageOpensIt() {
        harness.logIn()
        // The electricity URL under extra_args makes the splash open that page instead of Home.
        val args = Bundle().apply { putString("extra_electronic_consumption_url", "https://electricity-portal.example/login") }
        val intent = Intent(Intent.ACTION_MAIN).putExtra("extra_args", args)

        assertEquals(ElectricityConsumptionActivity::class.java.name, startedFromSplash(intent).component?.className)
    }

    @Test
    fun aFailedSyncOffersARetry() {
        harness.logIn()
        // Failing the home electronics path makes the sync fail, which must show the retry
        // snackbar.
        harness.backend.state.failing["/api/v2/app/home_electronics"] = 500
        val splash = harness.launch(SplashActivity::class.java)

        harness.waitFor("the retry snackbar") { harness.snackbar(splash) != null }
        assertEquals(splash.getString(R.string.splash_try_again), harness.snackbar(splash))

        harness.backend.state.failing.clear()
        // Clears the failure first, then presses the snackbar's action through its Material id, so
        // the retry succeeds and opens Home.
        splash.window.decorView.findViewById<android.view.View>(MaterialR.id.snackbar_action).performClick()
        assertEquals(HomeActivity::class.java.name, harness.nextStarted(splash).component?.className)
    }

    @Test
    fun aStaleSessionEndsAtLoginWithTheSessionCleared() {
        // An access token the back end does not know, with the tutorial already shown.
        harness.prefs().accessToken = "stale"
        harness.prefs().tutorialShowed = true

        assertEquals(LoginActivity::class.java.name, startedFromSplash().component?.className)
        assertEquals("", harness.prefs().accessToken)
        // Clearing the session keeps the tutorial flag, so the tutorial is not shown again.
        assertTrue(harness.prefs().tutorialShowed)
    }
}
