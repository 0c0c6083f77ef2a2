/*
 * Covers the notification list and detail screens. list() logs in and waits until the adapter
 * shows every notice in the account. detail() builds, straight from a Notice, the extras the
 * detail screen reads. The tests check where each notice type leads: a heatstroke notice is marked
 * read and sends a command, and an excess notice opens the electricity chart. A question opens its
 * url in the browser, a multi notice opens Home on a named tab, and an already-read notice is
 * fetched without any PATCH.
 */
package jp.co.zalralor.iot.droom.features.notification

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.notification.detail.NotificationDetailActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.backend.Notice
import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    @get:Rule
    val harness = Harness()

    private val account get() = harness.backend.state.accounts[State.EMAIL]!!


    private fun list(): NotificationActivity {
        harness.logIn()
        val list = harness.launch(NotificationActivity::class.java)
        harness.waitFor("the notifications") { list.findViewById<RecyclerView>(R.id.rvNotifications).adapter!!.itemCount == account.notices.size }
        return list
    }

    private fun detail(notice: Notice): NotificationDetailActivity {
        harness.logIn()
        // Puts the keys under extra_args; extra_notification_app_num is left out when the notice
        // has no app number.
        val args = Bundle().apply {
            putInt("extra_notification_id", notice.id)
            putBoolean("extra_notification_read", notice.read)
            putString("extra_next_screen", notice.type)
            putString("extra_notification_at", notice.notifiedAt)
            notice.app?.let { putInt("extra_notification_app_num", it) }
        }
        val detail = harness.launch(NotificationDetailActivity::class.java, Intent().putExtra("extra_args", args))
        // The title appearing is what marks the detail as loaded.
        harness.waitFor("the notification") { detail.findViewById<TextView>(R.id.tvTitle).text.toString() == notice.title }
        return detail
    }

    @Test
    fun aTapOpensTheDetailWhichMarksItReadAndActs() {
        val list = list()
        // The test relies on row 0 being this heatstroke notice and row 1 the excess one.
        val heatstroke = account.notices.first { it.type == "Heatstroke" }
        harness.row(list.findViewById(R.id.rvNotifications), 0).performClick()
        val opened = harness.nextStarted(list)
        assertEquals(NotificationDetailActivity::class.java.name, opened.component?.className)

        val detail = harness.start(opened)
        // read turns true on the backend's own Notice object once the app marks it, so the wait
        // watches that same instance.
        harness.waitFor("the detail") { heatstroke.read && detail.findViewById<TextView>(R.id.tvBody).text.isNotEmpty() }
        assertEquals(heatstroke.body, detail.findViewById<TextView>(R.id.tvBody).text.toString())
        assertEquals(detail.getString(R.string.notification_action_do), detail.findViewById<TextView>(R.id.tvControl).text.toString())

        detail.findViewById<View>(R.id.btnControl).performClick()

        harness.waitFor("the detail to close") { detail.isFinishing }
        // Exactly one command must have been sent, and its code and heatstroke fields carry the
        // action's values.
        val command = harness.backend.state.commands.single()
        assertEquals("good", command.code)
        assertEquals("yes", command.heatstroke)
    }

    @Test
    fun anExcessNotificationOpensTheChart() {
        val list = list()

        harness.row(list.findViewById(R.id.rvNotifications), 1).performClick()

        val opened = harness.nextStarted(list)
        assertEquals(ChartElectricActivity::class.java.name, opened.component?.className)
        assertEquals(account.notices.first { it.type == "Excess" }.id, opened.getBundleExtra("extra_args")!!.getInt("extra_notification_id"))
    }

    @Test
    fun aQuestionIsAnsweredInTheBrowser() {
        val question = Notice(harness.backend.state.newId(), "QuestionNotification", "Survey", "Tell us about the app.", "2026/12/03 08:00:00",
            url = "https://survey.example/q/1")
        account.notices += question
        val detail = detail(question)

        detail.findViewById<View>(R.id.btnControl).performClick()

        val browse = harness.nextStarted(detail)
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://survey.example/q/1", browse.dataString)
    }

    @Test
    fun aNotificationGoesToTheScreenItNames() {
        // The notice names app number 16, which the test expects to open the TV tab, counted with
        // the electricity tab shown.
        val notice = Notice(harness.backend.state.newId(), "MultiNotification", "New TV codes", "Try the TV remote.", "2026/12/03 08:00:00", app = 16)
        account.notices += notice
        val detail = detail(notice)

        detail.findViewById<View>(R.id.btnControl).performClick()

        val home = harness.nextStarted(detail)
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals(Tab.TELEVISION.getRealIndex(true), home.getBundleExtra("extra_args")!!.getInt("extra_tab_selector"))
    }

    @Test
    fun anAlreadyReadNotificationIsNotMarkedAgain() {
        // apply sets read on the stored notice before the detail opens, so the screen receives
        // extra_notification_read = true.
        val notice = account.notices.first().apply { read = true }
        detail(notice)

        // With read already true, only the GET for this notice is expected, with no PATCH of any
        // kind.
        assertFalse(harness.backend.state.requests.any { it.startsWith("PATCH") })
        assertTrue(harness.backend.state.requests.any { it == "GET /api/v2/app/notifications/${notice.id}" })
    }
}
