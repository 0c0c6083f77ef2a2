/*
 * Handles a broadcast by building a timer notification, with text chosen by the current month, and
 * posting it under the ID carried in the intent.
 */
package jp.co.zalralor.iot.droom.features.pushnotification.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import jp.co.zalralor.iot.droom.R

import org.joda.time.DateTime

class LocalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives ID 0.
        val notificationId = intent.getIntExtra("extra_notification_id", 0)
        val notice = LocalNotificationImpl(context)
        val monthOfYear = DateTime().monthOfYear
        // Months 1–4 and 10–12 get the second content string, and all other months get the default
        // one; for example, July (7) falls to the else branch.
        val message = when {
            monthOfYear in 1..4 -> context.getString(R.string.push_notification_content_two)
            monthOfYear in 10..12 -> context.getString(R.string.push_notification_content_two)
            else -> context.getString(R.string.push_notification_content)
        }
        val title = context.getString(R.string.push_notification_title)

        notice.push(notice.buildTimerNotification(title, message), notificationId)
    }

}
