/*
 * Delivers messages to the app the way FCM does, then checks the posted notifications, the intent
 * each tap opens, and the token sync. push broadcasts the receive intent, starts the messaging
 * service that the broadcast requested, and waits until the service stops itself. That way each
 * message is fully handled before the next one. tapOpens finds a posted notification by its text
 * and reads the last intent saved on its PendingIntent. Each message carries its text as JSON
 * under message, and type, id and app_number choose the target screen.
 */
package jp.co.zalralor.iot.droom.features.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.timer.TimerFragment
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.notification.detail.NotificationDetailActivity
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotificationImpl
import jp.co.zalralor.iot.droom.features.pushnotification.remote.RemoteMessagingService

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule
    val harness = Harness()

    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Hands the app a message as FCM does: to its receiver, which starts the messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        // Without the pause, two pushes in a row could fall in the same millisecond and share a
        // number.
        Thread.sleep(2) // the app numbers notifications by the millisecond
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).apply { data.forEach { putExtra(it.first, it.second) } })
        harness.waitFor("the messaging service to start") { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records a started service, so the service the receiver asked for is
        // created and started here by hand.
        val service = Robolectric.buildService(RemoteMessagingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // The wait ends when the service has called stopSelf, so by the time push returns its
        // notification is posted.
        harness.waitFor("the message to be handled") { shadowOf(service).isStoppedBySelf }
    }

    /** The screen that a tap on the notification saying [text] opens. */
    private fun tapOpens(text: String): Intent =
        shadowOf(notifications.allNotifications.single { shadowOf(it).contentText == text }.contentIntent).savedIntents.last()

    @Test
    fun aMessageBecomesANotificationThatOpensTheScreenItNames() {
        push("message" to """{"title":"TV","body":"Try the new TV codes."}""", "type" to "MultiNotification", "app_number" to "16", "id" to "7", "badge" to "2")

        val posted = notifications.allNotifications.single()
        assertEquals("TV", shadowOf(posted).contentTitle)
        assertEquals("Try the new TV codes.", shadowOf(posted).contentText)
        // The badge value 2 becomes the notification's number.
        assertEquals(2, posted.number)
        val opens = tapOpens("Try the new TV codes.")
        assertEquals(HomeActivity::class.java.name, opens.component?.className)
        assertEquals(Tab.TELEVISION.getRealIndex(true), opens.getBundleExtra("extra_args")!!.getInt("extra_tab_selector"))
    }

    @Test
    fun theNamedTabOpensAlsoWithoutTheElectricityTab() {
        // With webView off for this account, Home has no electricity tab, so the expected index is
        // computed with false.
        harness.backend.state.accounts[State.EMAIL]!!.webView = false
        harness.logIn()
        harness.prefs().googleHomeTut = true
        push("message" to """{"title":"TV","body":"Try the new TV codes."}""", "type" to "MultiNotification", "app_number" to "16")

        val home = harness.start(tapOpens("Try the new TV codes.")) as HomeActivity

        harness.waitFor("the TV tab") { home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vpContainer).currentItem == Tab.TELEVISION.getRealIndex(false) }
    }

    @Test
    fun eachNotificationKeepsItsOwnTarget() {
        push("message" to """{"title":"Excess","body":"High use."}""", "type" to "Excess", "id" to "41")
        push("message" to """{"title":"Log in","body":"Please log in again."}""", "type" to "MultiNotification", "app_number" to "1")
        push("message" to """{"title":"TV","body":"Try the new TV codes."}""", "type" to "MultiNotification", "app_number" to "16")
        push("message" to """{"title":"Light","body":"Try the light."}""", "type" to "MultiNotification", "app_number" to "17")
        push("message" to """{"title":"Excess","body":"High use again."}""", "type" to "Excess", "id" to "42")
        // Schedules the timer reminder alarm; firing it and idling the main looper posts the
        // reminder alongside the five pushes.
        LocalNotificationImpl(app).setupNotifyUserForSettingTimer(true)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ChartElectricActivity::class.java.name, tapOpens("High use.").component?.className)
        // The two Excess pushes must each keep their own id rather than share the extras of
        // whichever came last.
        assertEquals(41, tapOpens("High use.").getIntExtra("extra_notification_id", 0))
        assertEquals(42, tapOpens("High use again.").getIntExtra("extra_notification_id", 0))
        val login = tapOpens("Please log in again.")
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // App number 1 sends the tap to login with the logout extra set.
        assertEquals(true, login.getBooleanExtra("extra_logout", false))
        assertEquals(Tab.TELEVISION.getRealIndex(true), tapOpens("Try the new TV codes.").getBundleExtra("extra_args")!!.getInt("extra_tab_selector"))
        assertEquals(Tab.LIGHT_BULB_ONE.getRealIndex(true), tapOpens("Try the light.").getBundleExtra("extra_args")!!.getInt("extra_tab_selector"))
        // The reminder is posted under notification id 1, apart from the pushes' millisecond-based
        // ids.
        val reminder = shadowOf(notifications.getNotification(1).contentIntent).savedIntents.last()
        assertEquals(TimerFragment::class.java.name, reminder.getStringExtra("extra_next_screen"))
    }

    @Test
    fun aQuestionOpensItsLinkOverHome() {
        harness.logIn()
        harness.prefs().googleHomeTut = true
        push("message" to """{"title":"Survey","body":"Tell us."}""", "type" to "QuestionNotification", "url" to "https://survey.example/q1", "id" to "9")

        // follow moves from the tapped screen on to Home, which is then expected to start the
        // browser for the url.
        val home = harness.follow(harness.start(tapOpens("Tell us.")))

        assertEquals(HomeActivity::class.java.name, home.javaClass.name)
        val browse = harness.nextStarted(home)
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://survey.example/q1", browse.dataString)
    }

    @Test
    fun aStopUploadWithoutItsLinkOpensTheNotification() {
        // A StopUpload with no url falls back to the notification detail for id 12.
        push("message" to """{"title":"Upload","body":"Uploads stopped."}""", "type" to "StopUpload", "id" to "12")

        val opens = tapOpens("Uploads stopped.")
        assertEquals(NotificationDetailActivity::class.java.name, opens.component?.className)
        assertEquals(12, opens.getBundleExtra("extra_args")!!.getInt("extra_notification_id"))
    }

    @Test
    fun aMessageWithoutTextIsDropped() {
        // One push has no message and the other has a message that is not JSON; neither may post
        // anything.
        push("type" to "Excess")
        push("message" to "not json")

        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun aNewTokenIsSyncedOrKeptUntilLogin() {
        val service = Robolectric.buildService(RemoteMessagingService::class.java).create().get()
        // While logged out, the token is only stored, with pushState ON, to be sent later.
        service.onNewToken("token-1")
        assertEquals("token-1", harness.prefs().fcmToken)
        assertEquals("ON", harness.prefs().pushState)

        harness.logIn()
        service.onNewToken("token-2")
        val account = harness.backend.state.accounts[State.EMAIL]!!
        // While logged in, a new token is sent to the account at once and recorded as on.
        harness.waitFor("the synced token") { account.pushTokens["token-2"] == "on" }
    }

    @Test
    fun aTokenReceivedLoggedOutIsSentAtLogin() {
        Robolectric.buildService(RemoteMessagingService::class.java).create().get().onNewToken("token-1")
        val login = harness.launch(LoginActivity::class.java)
        login.findViewById<jp.co.zalralor.iot.droom.common.controls.HREditText>(R.id.etEmail).text = State.EMAIL
        login.findViewById<jp.co.zalralor.iot.droom.common.controls.HREditText>(R.id.etPassword).text = State.PASSWORD
        login.findViewById<android.widget.CheckBox>(R.id.cbTermService).isChecked = true

        login.findViewById<android.view.View>(R.id.btnLogin).performClick()

        val account = harness.backend.state.accounts[State.EMAIL]!!
        harness.waitFor("the synced token") { account.pushTokens["token-1"] == "on" }
        // Once login has sent the stored token, pushState is cleared.
        harness.waitFor("the pending state to clear") { harness.prefs().pushState.isEmpty() }
    }
}
