/*
 * Declares the notification calls. The build methods return a Notification that push then posts
 * under the given id, and setupNotifyUserForSettingTimer takes a flag for the daily reminder.
 */
package jp.co.zalralor.iot.droom.features.pushnotification.local

import android.app.Notification

import androidx.core.app.NotificationCompat

/** Builds and posts the app's notifications, and schedules the daily AC-timer reminder. */
interface LocalNotification {

    fun setupNotifyUserForSettingTimer(isActive: Boolean)

    fun push(notification: Notification, notificationId: Int)

    fun buildRemoteNotification(
        title: String,
        body: String,
        badge: Int,
        notificationId: Int?,
        categoryType: String?,
        data: String?,
        screenType: Int?,
    ): Notification

    fun buildTimerNotification(title: String, body: String): Notification

    fun builder(title: String, body: String): NotificationCompat.Builder
}
