/*
 * Exercises the login screen against the backend's accounts, tokens and request log. Each test
 * fills the email, password and terms fields, then checks which screen starts next, which errors
 * appear and which requests reached the backend. The login outcomes covered are success to Home, a
 * local email-format refusal, a wrong password, a network failure and an account routed to
 * confirmation code entry. The deep link that fills the fields and the logout extra are covered
 * too.
 */
package jp.co.zalralor.iot.droom.features.login

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.login.term.TermActivity
import jp.co.zalralor.iot.droom.features.register.confirmationcode.RegisterConfirmationCodeActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.backend.Account
import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @get:Rule
    val harness = Harness()

    /**
     * Sets all three inputs on every call, so a later call fully replaces the earlier state.
     */
    private fun LoginActivity.fill(email: String, password: String, agree: Boolean = true) {
        findViewById<HREditText>(R.id.etEmail).text = email
        findViewById<HREditText>(R.id.etPassword).text = password
        findViewById<CheckBox>(R.id.cbTermService).isChecked = agree
    }

    private fun LoginActivity.button(id: Int) = findViewById<View>(id)

    @Test
    fun logInOpensHomeWithTheRooms() {
        val login = harness.launch(LoginActivity::class.java)
        login.fill(State.EMAIL, State.PASSWORD)

        login.button(R.id.btnLogin).performClick()

        val next = harness.nextStarted(login)
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // The token saved in prefs must map to the resident's email in the backend's tokens, which
        // shows the stored token is the one the server issued.
        assertEquals(State.EMAIL, harness.backend.state.tokens[harness.prefs().accessToken])
    }

    @Test
    fun theButtonsNeedBothFieldsAndTheTerms() {
        val login = harness.launch(LoginActivity::class.java)
        login.fill(State.EMAIL, "", agree = true)
        // The condition holds at once, so this only gives the harness one wait cycle before the
        // button state is asserted.
        harness.waitFor { true }
        assertFalse(login.button(R.id.btnLogin).isEnabled)

        // Unticking the terms disables Register even with both fields filled.
        login.fill(State.EMAIL, State.PASSWORD, agree = false)
        harness.waitFor { true }
        assertFalse(login.button(R.id.btnRegister).isEnabled)

        login.fill(State.EMAIL, State.PASSWORD, agree = true)
        harness.waitFor { true }
        assertTrue(login.button(R.id.btnLogin).isEnabled)
        assertTrue(login.button(R.id.btnRegister).isEnabled)
    }

    @Test
    fun aBadEmailIsRefusedBeforeAnyRequest() {
        val login = harness.launch(LoginActivity::class.java)
        // The text has no @, so the app refuses it locally.
        login.fill("resident.example.com", State.PASSWORD)

        login.button(R.id.btnLogin).performClick()

        harness.waitFor("the snackbar") { harness.snackbar(login) != null }
        assertEquals(login.getString(R.string.login_account_invalidate_format_msg), harness.snackbar(login))
        // The login endpoint must never appear in the backend's request log.
        assertFalse(harness.backend.state.requests.contains("POST /api/v2/app/login"))
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageOnTheField() {
        val login = harness.launch(LoginActivity::class.java)
        login.fill(State.EMAIL, "wrong-password")

        login.button(R.id.btnLogin).performClick()

        val field = login.findViewById<HREditText>(R.id.etPassword)
        harness.waitFor("the field error") { field.error != null }
        // The server's message is shown unchanged as the password field's error.
        assertEquals("The e-mail address or the password is wrong.", field.error.toString())
    }

    @Test
    fun aNetworkFailureShowsASnackbar() {
        // Points the backend URL setting at an address where the connection fails, so the request
        // errors out before any response arrives.
        System.setProperty(jp.co.zalralor.iot.droom.Constants.BACKEND_URL_SETTING, "http://127.0.0.1:1")
        val login = harness.launch(LoginActivity::class.java)
        login.fill(State.EMAIL, State.PASSWORD)

        login.button(R.id.btnLogin).performClick()

        harness.waitFor("the snackbar") { harness.snackbar(login) != null }
        assertEquals(login.getString(R.string.error_network), harness.snackbar(login))
        // A network failure must not also be shown as a field error.
        assertNull(login.findViewById<HREditText>(R.id.etPassword).error)
    }

    @Test
    fun aLockedAccountGoesOnToTheConfirmationCode() {
        // The test expects a login with this newly added account to continue to the confirmation
        // code screen. The typed email and password travel in the extra_args bundle.
        harness.backend.state.accounts["locked@example.com"] = Account("locked@example.com", "password123")
        val login = harness.launch(LoginActivity::class.java)
        login.fill("locked@example.com", "password123")

        login.button(R.id.btnLogin).performClick()

        val next = harness.nextStarted(login)
        assertEquals(RegisterConfirmationCodeActivity::class.java.name, next.component?.className)
        assertEquals("locked@example.com", next.getBundleExtra("extra_args")!!.getString("extra_email"))
        assertEquals("password123", next.getBundleExtra("extra_args")!!.getString("extra_password"))
    }

    @Test
    fun theResetMailsLinkFillsTheFields() {
        // %40 decodes to @, so the username equals State.EMAIL.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("droom://login?username=resident%40example.com&password=reset-1234"))

        val login = harness.launch(LoginActivity::class.java, link)

        assertEquals(State.EMAIL, login.findViewById<HREditText>(R.id.etEmail).text)
        assertEquals("reset-1234", login.findViewById<HREditText>(R.id.etPassword).text)
    }

    @Test
    fun theLogoutExtraEndsTheSession() {
        harness.logIn()
        val token = harness.prefs().accessToken

        harness.launch(LoginActivity::class.java, Intent().putExtra("extra_logout", true))

        // Logout empties the saved access token and removes it from the backend's tokens.
        harness.waitFor("the logout") { harness.prefs().accessToken.isEmpty() }
        assertFalse(harness.backend.state.tokens.containsKey(token))
    }

    @Test
    fun theTermsOpenFromLogin() {
        val login = harness.launch(LoginActivity::class.java)

        login.button(R.id.lnTermServiceLinking).performClick()

        assertEquals(TermActivity::class.java.name, harness.nextStarted(login).component?.className)
    }
}
