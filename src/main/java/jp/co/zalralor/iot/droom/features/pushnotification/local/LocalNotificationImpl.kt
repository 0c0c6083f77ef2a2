/*
 * Builds, posts and schedules the app's notifications. Constructing the class creates the
 * notification channel. buildRemoteNotification turns a message's type name, data and screen type
 * into a destination intent and wraps it in a task stack headed by the home activity. It attaches
 * that stack to the shared builder, and push posts the result through the lazily fetched
 * NotificationManager. setupNotifyUserForSettingTimer schedules or cancels a daily broadcast to
 * LocalNotificationReceiver, looking up and creating its PendingIntent with request code 0. Badge
 * counts go through ShortcutBadger before Android O, and through the channel and the builder's
 * number from O on.
 */
package jp.co.zalralor.iot.droom.features.pushnotification.local

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.os.Bundle

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.Calendar

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.NotificationType
import jp.co.zalralor.iot.droom.data.NotificationType.ElectricBill
import jp.co.zalralor.iot.droom.data.NotificationType.Excess
import jp.co.zalralor.iot.droom.data.NotificationType.MultiNotification
import jp.co.zalralor.iot.droom.data.NotificationType.Overuse
import jp.co.zalralor.iot.droom.data.NotificationType.QuestionNotification
import jp.co.zalralor.iot.droom.data.NotificationType.StopUpload
import jp.co.zalralor.iot.droom.data.ScreenType
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.timer.TimerFragment
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.notification.detail.NotificationDetailActivity
import jp.co.zalralor.iot.droom.features.resetpassword.ResetPasswordActivity
import jp.co.zalralor.iot.droom.features.splash.SplashActivity

import me.leolin.shortcutbadger.ShortcutBadger

class LocalNotificationImpl(private val context: Context) :
    LocalNotification {

    /**
     * Lazy, so the service is fetched on first use; on O and later the init block's createChannels
     * already needs it, so there it is resolved during construction.
     */
    private val manager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        // The channel must exist before anything is posted on O and later; its id is the same one
        // the builder uses.
        createChannels()
    }

    /**
     * We pass user to change notifyUser if accepting enabling/disabling notify mode
     */
    override fun setupNotifyUserForSettingTimer(isActive: Boolean) {
        // Today's date at 17:30:00.000 in the default time zone; for example, a call at 09:00
        // gives today at 17:30. The date is not moved forward when that time has already passed.
        val timeMillis = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 17) // 5 PM
            set(Calendar.MINUTE, 30)
            set(Calendar.SECOND, getActualMinimum(Calendar.SECOND))
            set(Calendar.MILLISECOND, getActualMinimum(Calendar.MILLISECOND))
        }.timeInMillis
        // isActive true schedules a repeating alarm; false takes the cancel branch below.
        pushEveryDayAtTime(timeMillis = timeMillis, repeat = isActive)
    }

    /**
     * notificationId only travels as an extra. The request code is always 0, so every alarm from
     * this class shares one PendingIntent slot.
     */
    private fun pushEveryDayAtTime(timeMillis: Long, notificationId: Int = 1, repeat: Boolean) {
        val intent = Intent(context, LocalNotificationReceiver::class.java)
        //only add alarm if alarm has not set yet
        if (!repeat || hasAlreadySetAlarm(intent).not()) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = buildAlarmIntent(intent, timeMillis, notificationId)
            if (repeat) {
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    timeMillis,
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent
                )
            } else {
                // Cancels any alarm whose PendingIntent matches this one (same request code and
                // intent filter), and the PendingIntent itself, so that a later setup sets it again.
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
     * PendingIntent for this receiver with request code 0 still exists. Extras are ignored in that
     * match. The mutability flags follow those in buildAlarmIntent.
     */
    private fun hasAlreadySetAlarm(pushIntent: Intent) = if (SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.getBroadcast(
            context, 0,
            pushIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        ) != null
    } else {
        PendingIntent.getBroadcast(
            context, 0,
            pushIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) != null
    }

    private fun buildAlarmIntent(
        pushIntent: Intent,
        timeMillis: Long,
        notificationId: Int
    ): PendingIntent {
        // These extras are written onto the caller's intent object itself.
        pushIntent.putExtra("extra_notification_timestamp", timeMillis)
        pushIntent.putExtra("extra_notification_id", notificationId)
        // From S on, every PendingIntent must state its mutability explicitly.
        val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }

        // No update flag is passed, so if a matching PendingIntent already exists, it is returned
        // with its earlier extras.
        return PendingIntent.getBroadcast(
            context, 0,
            pushIntent, flags
        )
    }

    override fun push(notification: Notification, notificationId: Int) {
        // Posting again with the same id replaces the notification already shown under that id.
        manager.notify(notificationId, notification)
    }

    override fun buildRemoteNotification(
        title: String,
        body: String,
        badge: Int,
        notificationId: Int?,
        categoryType: String?,
        data: String?,
        screenType: Int?,
    ): Notification {
        val builder = builder(title, body)
            .setContentIntent(
                remoteContentIntent(
                    notificationId = notificationId,
                    typeName = categoryType,
                    data = data,
                    screenType = screenType
                )
            )
        // Before O, the count goes straight to the launcher through ShortcutBadger, and zero or
        // less clears it. From O on, a positive count becomes the notification's number, and zero
        // or less re-creates the channel with showBadge false.
        if (SDK_INT < Build.VERSION_CODES.O) {
            if (badge <= 0) {
                ShortcutBadger.removeCount(context)
            } else {
                ShortcutBadger.applyCount(context, badge)
            }
        } else {
            if (badge <= 0) {
                createChannels(showBadge = false)
            } else {
                builder.setNumber(badge)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            }
        }
        return builder.build()
    }

    /**
     * The shown time is set to now, and a tap opens home with the timer screen through the shared
     * timer PendingIntent.
     */
    override fun buildTimerNotification(title: String, body: String): Notification =
        builder(title, body)
            .setContentIntent(timerContentIntent)
            .setWhen(System.currentTimeMillis())
            .build()

    private fun remoteContentIntent(
        notificationId: Int?,
        typeName: String?,
        data: String?,
        screenType: Int?,
    ): PendingIntent {
        // A null or unknown type name falls back to Excess. For example, typeName "Foo" finds no
        // match, becomes Excess, and opens ChartElectricActivity with id 0 when notificationId is
        // null. Listed types not named in a branch reach the else branch and open the detail
        // screen.
        val intent = when (val type = NotificationType.values().find { it.name == typeName }
            ?: Excess) {
            ElectricBill, Overuse -> checkElectricBillIntent(data, notificationId, typeName)
            // StopUpload with data opens that string as a URI with ACTION_VIEW; with null data it
            // opens the detail screen.
            StopUpload -> data?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
                ?: notificationDetailIntent(notificationId, typeName)
            MultiNotification -> multiNotificationIntent(
                id = notificationId,
                typeName = typeName,
                data = data,
                screenType = screenType
            )
            QuestionNotification -> questionNotification(data, notificationId, typeName)
            else ->
                if (type == Excess) {
                    Intent(
                        context,
                        ChartElectricActivity::class.java
                    ).putExtra("extra_notification_id", notificationId ?: 0)
                } else {
                    notificationDetailIntent(notificationId, typeName)
                }
        }
        // The request code comes from the message's fields, so notifications whose intents differ
        // only in extras keep their own PendingIntent; FLAG_UPDATE_CURRENT refreshes a repeated one.
        val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // List.hashCode mixes the hash of each element, with null counting as 0. The same four
        // values always give the same code. Two messages that differ only in data normally get
        // separate codes, so neither overwrites the other's extras.
        val requestCode = listOf(notificationId, typeName, data, screenType).hashCode()
        // The stack holds HomeActivity's declared parents, then the chosen intent, so Back from
        // the target leads into the app.
        return buildTaskStack(intent).getPendingIntent(requestCode, flags)
    }

    private fun multiNotificationIntent(
        id: Int?,
        typeName: String?,
        data: String?,
        screenType: Int?,
    ): Intent {
        // Branches are checked in order and the first match wins. A null or unmatched screenType
        // falls to the detail screen.
        return when {
            screenType == ScreenType.LOGIN.value -> loginIntent()
            screenType == ScreenType.AIR_REMOTE.value -> homeWithTabIntent(Tab.AIR_CONDITION)
            screenType == ScreenType.TV_REMOTE.value -> homeWithTabIntent(Tab.TELEVISION)
            screenType == ScreenType.LIGHT_REMOTE_ONE.value -> homeWithTabIntent(Tab.LIGHT_BULB_ONE)
            screenType == ScreenType.LIGHT_REMOTE_TWO.value -> homeWithTabIntent(Tab.LIGHT_BULB_TWO)
            screenType == ScreenType.SETTING_AIR_TIMER.value -> settingAirTimerIntent()
            screenType == ScreenType.GOOGLE_HOME.value -> settingGoogleHomeIntent()
            screenType == ScreenType.NOTIFICATION_DETAIL.value -> notificationDetailIntent(id, typeName)
            screenType == ScreenType.RESET_PASSWORD.value -> resetPasswordIntent()

            // These six screens send the raw screenType to HomeActivity as extra_next_activity,
            // with CLEAR_TOP reusing an existing home instance.
            screenType == ScreenType.SETTING.value
                    || screenType == ScreenType.SETTING_SCENARIO.value
                    || screenType == ScreenType.NOTIFICATION.value
                    || screenType == ScreenType.QUESTION_AND_ANSWER.value
                    || screenType == ScreenType.CHANGE_PASSWORD.value
                    || screenType == ScreenType.TERMS_OF_USE.value -> homeWithNextScreenIntent(
                screenType
            )

            else -> {
                notificationDetailIntent(id, typeName)
            }
        }
    }

    private fun questionNotification(
        data: String?,
        notificationId: Int?,
        typeName: String?,
    ): Intent {
        // Any exception while building the intent falls back to the detail screen, as does null
        // data. Otherwise the data string is handed to SplashActivity as a question URL.
        return try {
            if (data == null) {
                notificationDetailIntent(notificationId, typeName)
            } else {
                val bundle = Bundle()
                bundle.putString("extra_question_notification_url", data)
                bundle.putBoolean("extra_from_home", false)
                Intent(context, SplashActivity::class.java).putExtra("extra_args", bundle)
            }
        } catch (ignored: Exception) {
            notificationDetailIntent(notificationId, typeName)
        }
    }

    /**
     * Contain all checkElectricBillIntent condition from receive push notification
     */
    private fun checkElectricBillIntent(
        data: String?,
        notificationId: Int?,
        typeName: String?,
    ): Intent {
        return try {
            if (data == null) {
                notificationDetailIntent(notificationId, typeName)
            } else {
                // appendQueryParameter encodes the value, so data "a b" becomes location=a%20b.
                val uri = Uri.parse("https://electricity-portal.example/login").buildUpon()
                    .appendQueryParameter("location", data)
                    .build()
                val bundle = Bundle()
                // SplashActivity gets the URL inside a bundle under extra_args, and
                // extra_from_home is set to false.
                bundle.putString("extra_electronic_consumption_url", uri.toString())
                bundle.putBoolean("extra_from_home", false)
                Intent(context, SplashActivity::class.java).putExtra("extra_args", bundle)
            }
        } catch (ignored: Exception) {
            notificationDetailIntent(notificationId, typeName)
        }
    }

    private fun loginIntent() =
        Intent(context, LoginActivity::class.java).putExtra("extra_logout", true)

    /**
     * Each read builds the PendingIntent again. The fixed request code -1 means every timer
     * notification shares one PendingIntent and stays apart from the alarm's code 0.
     */
    private val timerContentIntent: PendingIntent?
        get() {
            val intent = Intent(context, APP_HOME_ACTIVITY)
            intent.putExtra("extra_next_screen", TimerFragment::class.java.name)
            // Before S, FLAG_UPDATE_CURRENT refreshes the extras. From S on, only FLAG_MUTABLE is
            // set, so an existing PendingIntent keeps its extras, which here are always the same.
            val flags = if (SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            return buildTaskStack(intent).getPendingIntent(TIMER_CONTENT_REQUEST_CODE, flags)
        }

    /**
     * Opens home on the air-condition tab, then moves on to the timer screen.
     */
    private fun settingAirTimerIntent() =
        defaultHomeScreenIntent()
            .putExtra("extra_next_screen", TimerFragment::class.java.name)

    private fun settingGoogleHomeIntent(): Intent =
        defaultHomeScreenIntent().putExtra("extra_setting_google_home", true)

    private fun resetPasswordIntent() = Intent(context, ResetPasswordActivity::class.java)

    /**
     * Home activity with next screen
     */
    private fun homeWithNextScreenIntent(screenId: Int) =
        defaultHomeScreenIntent()
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("extra_next_activity", screenId)

    /**
     * Home activity with tab selector
     */
    private fun homeWithTabIntent(tab: Tab) =
        Intent(context, APP_HOME_ACTIVITY).putExtra("extra_args", Bundle().apply {
            // The tab index is stored as returned by getRealIndex(true).
            putInt("extra_tab_selector", tab.getRealIndex(true))
        })

    /**
     * Intent for default home activity
     */
    private fun defaultHomeScreenIntent() =
        Intent(context, HomeActivity::class.java).putExtra("extra_args", Bundle().apply {
            // The default home intent always preselects the air-condition tab.
            putInt(
                "extra_tab_selector",
                Tab.AIR_CONDITION.getRealIndex(true)
            )
        })

    private fun notificationDetailIntent(pushNotificationId: Int?, typeName: String?) =
        Intent(context, NotificationDetailActivity::class.java).putExtra(
            "extra_args", Bundle().apply {
                // The id extra is added only when non-null. The type name is stored under
                // extra_next_screen even when it is null.
                pushNotificationId?.let {
                    putInt("extra_notification_id", it)
                }
                putString("extra_next_screen", typeName)
            }
        )

    private fun buildTaskStack(intent: Intent) =
        TaskStackBuilder.create(context).addParentStack(APP_HOME_ACTIVITY)
            .addNextIntent(intent)

    /**
     * The channel id must match the one in createChannels. Before M, the launcher mipmap is the
     * small icon. From M on, a status icon tinted with colorPrimary is used.
     */
    override fun builder(title: String, body: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, "house_rent_notifications_channel")
            .setContentTitle(title)
            .setContentText(body)
            .let {
                if (SDK_INT >= M) it.setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(context.resources.getColor(R.color.colorPrimary, null))
                else it.setSmallIcon(R.mipmap.ic_launcher)
            }
            .apply {
                // The large icon is set only when createIcon manages to produce a bitmap.
                createIcon(R.mipmap.ic_launcher)?.let {
                    setLargeIcon(it)
                }
            }.setAutoCancel(true)

    private fun createChannels(showBadge: Boolean = true) {
        if (SDK_INT < Build.VERSION_CODES.O) {
            // Channels exist only from O on, so older versions need nothing here.
            return
        }

        val notificationsChannel = NotificationChannel(
            "house_rent_notifications_channel",
            "House Rent Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            enableLights(true)
            enableVibration(true)
            lightColor = Color.GREEN
            enableLights(true)
            setShowBadge(showBadge)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Called from init and again from buildRemoteNotification with the same channel id.
        manager.createNotificationChannel(notificationsChannel)
    }

    private fun createIcon(@DrawableRes resId: Int): Bitmap? {
        // A BitmapDrawable hands back its own bitmap. An adaptive icon on O or later is drawn into
        // a new bitmap. Anything else, including a null drawable, gives null.
        return when (val drawable = ContextCompat.getDrawable(context, resId)) {
            is BitmapDrawable -> drawable.bitmap
            else -> if (SDK_INT >= Build.VERSION_CODES.O && drawable is AdaptiveIconDrawable) {
                // Flatten the adaptive icon layers into a single bitmap
                val layerDrawable = LayerDrawable(arrayOf(drawable.background, drawable.foreground))
                // The bitmap takes the layer drawable's intrinsic size, which comes from its two
                // layers.
                val bmp = Bitmap.createBitmap(
                    layerDrawable.intrinsicWidth, layerDrawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                with(Canvas(bmp)) {
                    // The bounds come from the canvas width and height, which equal the bitmap's,
                    // so the layers fill it exactly.
                    layerDrawable.setBounds(0, 0, width, height)
                    layerDrawable.draw(this)
                    bmp
                }
            } else {
                null
            }
        }
    }

    companion object {
        val APP_HOME_ACTIVITY = HomeActivity::class.java
        /**
         * -1 keeps the timer content PendingIntent apart from the alarm's request code 0.
         */
        private const val TIMER_CONTENT_REQUEST_CODE = -1
    }
}
