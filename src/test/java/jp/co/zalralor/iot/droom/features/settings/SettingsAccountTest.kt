package jp.co.zalralor.iot.droom.features.settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.login.term.TermActivity
import jp.co.zalralor.iot.droom.features.register.changepassword.ChangePasswordActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {

    @get:Rule
    val harness = Harness()

    /**
     * Logs in first, so the screen has a session, then passes one room at position 0 through
     * extra_args.
     */
    private fun settings(): SettingsActivity {
        harness.logIn()
        val rooms = arrayListOf(Room("Living room", emptyList()))
        val args = Bundle().apply { putParcelableArrayList("extra_list_room", rooms); putInt("extra_position_room", 0) }
        return harness.launch(SettingsActivity::class.java, Intent().putExtra("extra_args", args))
    }

    @Test
    fun changeThePassword() {
        harness.logIn()
        val screen = harness.launch(ChangePasswordActivity::class.java)
        screen.findViewById<HREditText>(R.id.etPassword).text = "newpass123"
        screen.findViewById<HREditText>(R.id.etConfirmPassword).text = "newpass123"

        screen.findViewById<View>(R.id.btnConfirm).performClick()

        harness.waitFor("the success dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The back end must hold the new password once the success dialog shows.
        assertEquals("newpass123", harness.backend.state.accounts[State.EMAIL]!!.password)
    }

    @Test
    fun theNewPasswordIsCheckedBeforeTheRequest() {
        harness.logIn()
        val screen = harness.launch(ChangePasswordActivity::class.java)
        val confirm = screen.findViewById<HREditText>(R.id.etConfirmPassword)

        // Five characters fail the eight-character rule, and the error is set on the confirmation
        // field.
        screen.findViewById<HREditText>(R.id.etPassword).text = "short"
        confirm.text = "short"
        screen.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(screen.getString(R.string.change_password_msg_password_8_character), confirm.error.toString())

        // Both values are long enough but differ in the last character, so only the mismatch error
        // can appear.
        screen.findViewById<HREditText>(R.id.etPassword).text = "newpass123"
        confirm.text = "newpass124"
        screen.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(screen.getString(R.string.change_password_msg_confirm_password_not_match), confirm.error.toString())
        // Neither rejected attempt may reach the passwords endpoint.
        assertFalse(harness.backend.state.requests.contains("PATCH /api/v2/app/passwords"))
    }

    @Test
    fun logOutEndsTheSessionAndOpensLogin() {
        val screen = settings()
        // The token is read before signing out, because sign-out clears the stored copy.
        val token = harness.prefs().accessToken

        screen.findViewById<View>(R.id.btnSignOut).performClick()

        assertEquals(LoginActivity::class.java.name, harness.nextStarted(screen).component?.className)
        assertEquals("", harness.prefs().accessToken)
        // The back end must have revoked that token, not just the phone forgetting it.
        assertFalse(harness.backend.state.tokens.containsKey(token))
    }

    @Test
    fun deleteTheAccountAfterConfirming() {
        val screen = settings()

        // Delete opens an AlertDialog, and its positive button confirms the deletion.
        screen.findViewById<View>(R.id.btnDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(LoginActivity::class.java.name, harness.nextStarted(screen).component?.className)
        assertFalse(harness.backend.state.accounts.containsKey(State.EMAIL))
        assertEquals("", harness.prefs().accessToken)
    }

    @Test
    fun theTermsOpenFromSettings() {
        val screen = settings()

        screen.findViewById<View>(R.id.btnTerm).performClick()

        assertEquals(TermActivity::class.java.name, harness.nextStarted(screen).component?.className)
    }

    @Test
    fun aRejectedSessionReturnsToLogin() {
        val screen = settings()
        // Clearing the back end's tokens rejects the current session; signing out must still end
        // at login with the local token cleared.
        harness.backend.state.tokens.clear()

        screen.findViewById<View>(R.id.btnSignOut).performClick()

        assertEquals(LoginActivity::class.java.name, harness.nextStarted(screen).component?.className)
        assertTrue(harness.prefs().accessToken.isEmpty())
    }
}
