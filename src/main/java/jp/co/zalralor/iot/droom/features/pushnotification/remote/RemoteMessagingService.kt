/*
 * Receives Firebase messages, turns their data payload into a local notification and posts it, and
 * syncs new FCM tokens through the repository. The notification handler and the repository are
 * created lazily on first use. The "message" entry must hold a JSON object with "title" and
 * "body".
 */
package jp.co.zalralor.iot.droom.features.pushnotification.remote

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.co.zalralor.iot.droom.Injection
import jp.co.zalralor.iot.droom.data.PushState
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotification
import jp.co.zalralor.iot.droom.utils.toIntOrZero

import org.json.JSONException
import org.json.JSONObject

class RemoteMessagingService: FirebaseMessagingService() {

    val mNotificationHandler: LocalNotification by lazy { Injection.provideNotificationHandler(this) }
    val mRepository: Repository by lazy { Injection.provideRepository(this) }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        try {
            val jsonString = message.data["message"]
            val type = message.data["type"]
            val targetUrl = message.data["url"]
            // An absent or non-numeric id or app_number becomes null instead of failing.
            val targetId = message.data["id"]?.toIntOrNull()
            val appNumber = message.data["app_number"]?.toIntOrNull()
            // Messages with no usable payload are dropped before any parsing.
            if (jsonString.isNullOrBlank()) {
                return
            }
            val jsonObject = JSONObject(jsonString)
            val badgeCount = message.data["badge"].toIntOrZero()
            val title = jsonObject.getString("title")
            val text = jsonObject.getString("body")
            val notification = mNotificationHandler.buildRemoteNotification(
                title,
                text,
                badgeCount,
                targetId,
                type,
                targetUrl,
                appNumber
            )
            // The current time, truncated to Int, is used as the notification ID, so each message
            // normally gets its own ID and doesn't replace the previous one.
            mNotificationHandler.push(notification, System.currentTimeMillis().toInt())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each new token is synced with push set to ON.
        mRepository.syncFcmToken(token, PushState.ON)
    }

    companion object
}
