/*
 * Checks the daily timer reminder. Home schedules a repeating alarm aimed at the local
 * notification receiver, signing out cancels it, and opening Home again sets it back. Called
 * directly, the receiver posts a notification whose text depends on the current month. Tapping
 * that notification opens Home on the air conditioner's timer page.
 */
package jp.co.zalralor.iot.droom.features.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.openHome
import jp.co.zalralor.iot.droom.features.home.page
import jp.co.zalralor.iot.droom.features.home.timer.TimerFragment
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotificationReceiver
import jp.co.zalralor.iot.droom.features.settings.SettingsActivity

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerReminderTest {

    @get:Rule
    val harness = Harness()

    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Returns null when no scheduled alarm targets LocalNotificationReceiver, which is how the
     * cancellation is checked.
     */
    private fun reminderAlarm() = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.component?.className == LocalNotificationReceiver::class.java.name
    }

    @Test
    fun homeSetsTheDailyReminderAndLogoutCancelsIt() {
        val home = harness.openHome()
        harness.waitFor("the reminder") { reminderAlarm() != null }
        assertEquals(AlarmManager.INTERVAL_DAY, reminderAlarm()!!.interval)
        // The first trigger falls at hour 17 in the default time zone.
        assertEquals(17, DateTime(reminderAlarm()!!.triggerAtTime).hourOfDay)

        home.findViewById<View>(R.id.ivSetting).performClick()
        val settings = harness.start(harness.nextStarted(home)) as SettingsActivity
        settings.findViewById<View>(R.id.btnSignOut).performClick()
        // Signing out starts another screen, and by then the reminder alarm must be gone.
        harness.nextStarted(settings)
        assertNull(reminderAlarm())

        harness.openHome()
        harness.waitFor("the reminder again") { reminderAlarm() != null }
    }

    @Test
    fun theReminderPostsTheMonthsTextAndOpensTheTimer() {
        // Calls onReceive directly with id 1, so the notification is read back through
        // getNotification(1).
        LocalNotificationReceiver().onReceive(app, Intent(app, LocalNotificationReceiver::class.java).putExtra("extra_notification_id", 1))

        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)
        assertEquals(app.getString(R.string.push_notification_title), shadowOf(posted).contentTitle)
        val month = DateTime().monthOfYear
        // Months 5 to 9 use one text and all other months the other, computed the same way here so
        // the test holds in any month.
        val text = if (month in 5..9) R.string.push_notification_content else R.string.push_notification_content_two
        assertEquals(app.getString(text), shadowOf(posted).contentText)

        // The tap intent is started logged in and with the tutorial seen, the same setup openHome
        // uses.
        harness.logIn()
        harness.prefs().googleHomeTut = true
        val home = harness.start(shadowOf(posted.contentIntent).savedIntents.last()) as HomeActivity
        harness.page(home, Tab.AIR_CONDITION, TimerFragment::class.java)
    }
}
