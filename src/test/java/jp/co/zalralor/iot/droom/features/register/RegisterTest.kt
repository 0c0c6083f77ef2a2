package jp.co.zalralor.iot.droom.features.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.connectremote.devicelist.ConnectRemoteDeviceListActivity
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.register.confirmationcode.RegisterConfirmationCodeActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @get:Rule
    val harness = Harness()

    /**
     * Always ticks the terms box, so only the email and password given can make registration stop
     * at validation.
     */
    private fun LoginActivity.register(email: String, password: String) {
        findViewById<HREditText>(R.id.etEmail).text = email
        findViewById<HREditText>(R.id.etPassword).text = password
        findViewById<CheckBox>(R.id.cbTermService).isChecked = true
        findViewById<View>(R.id.btnRegister).performClick()
    }

    private fun RegisterConfirmationCodeActivity.activate(code: String, contract: String = State.NEW_CONTRACT, phone: String = State.NEW_PHONE) {
        findViewById<HREditText>(R.id.etConfirmCode).text = code
        findViewById<HREditText>(R.id.etContractNumber).text = contract
        findViewById<HREditText>(R.id.etPhoneNumber).text = phone
        findViewById<View>(R.id.btnConfirm).performClick()
    }

    /**
     * Takes the last mail to that address rather than the first, so a newer code wins; the
     * non-null assertion fails the test at once if the link has no code parameter.
     */
    private fun codeSentTo(email: String) =
        Uri.parse(harness.backend.state.outbox.last { it.to == email }.link).getQueryParameter("code")!!

    @Test
    fun registerThenActivateWithTheMailedCode() {
        val login = harness.launch(LoginActivity::class.java)
        login.register("new@example.com", "password123")
        // Registration answers asynchronously, so the test waits for the sent panel; the login
        // container being GONE shows the panels were swapped.
        harness.waitFor("the sent panel") { login.findViewById<View>(R.id.lnRegisterSentContainer).visibility == View.VISIBLE }
        assertEquals(View.GONE, login.findViewById<View>(R.id.lnLoginContainer).visibility)

        login.findViewById<View>(R.id.btnRegisterNext).performClick()
        // The cast makes the test fail here if the next button opens any screen other than the
        // confirmation one.
        val confirm = harness.follow(login) as RegisterConfirmationCodeActivity
        confirm.activate(codeSentTo("new@example.com"))

        // Connecting a remote starts a new task, with the contract's own remotes offered on top.
        val opened = listOf(harness.nextStarted(confirm), harness.nextStarted(confirm)).associateBy { it.component?.className }
        // The two started intents are keyed by class name, so this holds whichever order they were
        // started in.
        assertEquals(setOf(ConnectRemoteSelectTypeActivity::class.java.name, ConnectRemoteDeviceListActivity::class.java.name), opened.keys)
        // The device list gets the contract's remotes as a serializable HashMap stored under
        // extra_args inside the extra_args bundle. Map equality means any extra or missing entry
        // fails the assertion.
        assertEquals(hashMapOf("b0c1d2e3f4a5" to "WFIREX4"),
            opened[ConnectRemoteDeviceListActivity::class.java.name]!!.getBundleExtra("extra_args")!!.getSerializable("extra_args"))
        // The stored token must map, on the back end, to the new address, which shows the session
        // belongs to the account just activated.
        assertEquals("new@example.com", harness.backend.state.tokens[harness.prefs().accessToken])
        assertEquals(State.NEW_CONTRACT, harness.prefs().contractNumber)
    }

    @Test
    fun registerChecksTheEmailAndThePasswordFirst() {
        val login = harness.launch(LoginActivity::class.java)

        // "short" has five characters and fails the password format check, shown as a snackbar
        // before any request is sent.
        login.register("new@example.com", "short")
        harness.waitFor("the snackbar") { harness.snackbar(login) != null }
        assertEquals(login.getString(R.string.login_password_invalidate_format_msg), harness.snackbar(login))

        // The address has no @ while the password is valid, so only the address check can produce
        // this snackbar.
        login.register("new.example.com", "password123")
        harness.waitFor("the snackbar") { harness.snackbar(login) == login.getString(R.string.login_account_invalidate_format_msg) }
        // requests holds "METHOD path" strings; no users POST shows that neither rejected attempt
        // reached the back end.
        assertFalse(harness.backend.state.requests.contains("POST /api/v2/app/users"))
    }

    @Test
    fun aWrongCodeShowsTheServersError() {
        harness.launch(LoginActivity::class.java).register("new@example.com", "password123")
        harness.waitFor("the mail") { harness.backend.state.outbox.isNotEmpty() }
        // Opens the confirmation screen directly with the email and password it reads from
        // extra_args, skipping the sent panel.
        val args = Bundle().apply { putString("extra_email", "new@example.com"); putString("extra_password", "password123") }
        val confirm = harness.launch(RegisterConfirmationCodeActivity::class.java, Intent().putExtra("extra_args", args))

        // The back end rejects this code, and its own error text is expected in the snackbar
        // unchanged.
        confirm.activate("000000")

        harness.waitFor("the snackbar") { harness.snackbar(confirm) != null }
        assertEquals("The confirmation code is wrong.", harness.snackbar(confirm))
        // A failed activation must leave no stored token.
        assertTrue(harness.prefs().accessToken.isEmpty())
    }

    @Test
    fun theMailsLinkFillsTheCodeAndActivates() {
        harness.launch(LoginActivity::class.java).register("new@example.com", "password123")
        harness.waitFor("the mail") { harness.backend.state.outbox.isNotEmpty() }
        // Wraps the mailed link in an ACTION_VIEW intent, as the system delivers it when the link
        // is tapped.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(harness.backend.state.outbox.last().link))

        val confirm = harness.launch(RegisterConfirmationCodeActivity::class.java, link)

        // On launch the screen fills the code field from the link's code parameter, which must
        // equal the code that was mailed.
        val code = confirm.findViewById<HREditText>(R.id.etConfirmCode).text
        assertEquals(codeSentTo("new@example.com"), code)
        confirm.activate(code)
        // The account flag on the back end and the stored token are both awaited, because the test
        // needs the activation and the saved session.
        harness.waitFor("the activation") { harness.backend.state.accounts["new@example.com"]!!.activated && harness.prefs().accessToken.isNotEmpty() }
        // The screen goes on to the remote screens while the back end still runs.
        repeat(2) { harness.nextStarted(confirm) }
    }
}
