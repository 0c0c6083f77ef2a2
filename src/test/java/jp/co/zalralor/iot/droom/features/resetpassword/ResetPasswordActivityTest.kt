package jp.co.zalralor.iot.droom.features.resetpassword

import android.view.View

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.common.controls.HREditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {

    @get:Rule
    val harness = Harness()

    @Test
    fun aResetMailIsSentAndThePanelSaysSo() {
        val reset = harness.launch(ResetPasswordActivity::class.java)
        reset.findViewById<HREditText>(R.id.etEmail).text = State.EMAIL

        reset.findViewById<View>(R.id.btnSend).performClick()

        harness.waitFor("the sent panel") { reset.findViewById<View>(R.id.lnResetPasswordSent).visibility == View.VISIBLE }
        assertEquals(View.GONE, reset.findViewById<View>(R.id.lnResetPasswordContainer).visibility)
        val mail = harness.backend.state.outbox.last()
        assertEquals(State.EMAIL, mail.to)
        assertTrue(mail.link.endsWith("password=" + harness.backend.state.accounts[State.EMAIL]!!.password))
    }

    @Test
    fun anEmptyOrMalformedAddressIsAFieldError() {
        val reset = harness.launch(ResetPasswordActivity::class.java)
        val field = reset.findViewById<HREditText>(R.id.etEmail)
        // With the field empty the button is disabled, which covers the empty-address case without
        // a click.
        assertFalse(reset.findViewById<View>(R.id.btnSend).isEnabled)

        field.text = "resident.example.com"
        reset.findViewById<View>(R.id.btnSend).performClick()

        // The error is set on the field itself, not in a snackbar; error is a CharSequence, so it
        // is compared as a string.
        assertEquals(reset.getString(R.string.login_account_error_msg), field.error.toString())
        assertFalse(harness.backend.state.requests.contains("POST /api/v2/app/password_resets"))
    }
}
