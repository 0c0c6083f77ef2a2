/*
 * Turns the incoming intent into the WebView's start URL and interprets JSON messages posted by
 * the page. Each message becomes a navigation event or a saved config. The activity observes back
 * and forward, and on each page start it injects the config script returned by
 * webViewConfigToInject.
 */
package jp.co.zalralor.iot.droom.features.home.electricityconsumption

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.ECPostMessage
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.notification.NotificationActivity
import jp.co.zalralor.iot.droom.features.settings.SettingsActivity

class ElectricityConsumptionViewModel(
    context: Application,
    private val mRepository: Repository,
    private val gson: Gson
) : BaseViewModel(context) {
    /**
     * True when the caller passed extra_from_home; navigation requests then return to the caller
     * instead of opening a new screen.
     */
    private var hasBackStack = false
    private var bundle: Bundle? = null
    val back = MutableLiveData<Any?>()
    val forward = MutableLiveData<Any?>()
    lateinit var webViewUrl: String

    fun handleIntent(intent: Intent?) {
        bundle = intent?.getBundleExtra("extra_args")
        var url = bundle?.getString("extra_electronic_consumption_url")
        if (url.isNullOrEmpty()) {
            url = "https://energy.example/login"
        }
        hasBackStack = bundle?.getBoolean("extra_from_home", false) ?: false
        webViewUrl = Uri.parse(url).buildUpon()
            .appendQueryParameter("idtoken", mRepository.accessToken)
            .build()
            .toString()
    }

    fun handlePostedMessage(message: String?) {
        if (message.isNullOrBlank()) {
            return
        }
        // Malformed JSON yields null, which matches no branch below, so the message is dropped.
        val data = try {
            gson.fromJson(message, ECPostMessage::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        when (data?.action) {
            "moveToSettings" -> {
                // When opened from home, the parsed message goes back to the caller under
                // extra_electronic_consumption_message; otherwise the target screen opens directly
                // with the original intent bundle.
                if (hasBackStack) {
                    val b = Bundle()
                    b.putParcelable("extra_electronic_consumption_message", data)
                    back.postValue(b)
                } else {
                    forward.postValue(Pair(SettingsActivity::class, bundle))
                }
            }
            "moveToNotifications" -> {
                if (hasBackStack) {
                    val b = Bundle()
                    b.putParcelable("extra_electronic_consumption_message", data)
                    back.postValue(b)
                } else {
                    forward.postValue(Pair(NotificationActivity::class, bundle))
                }
            }
            "update-config" -> {
                // Saved for webViewConfigToInject, so the config takes effect on the next page
                // start, not on the current page.
                mRepository.savePowerWebViewConfig(data?.config?.toString())
            }
            "close" -> {
                back.postValue(Bundle())
            }
        }
    }

    fun webViewConfigToInject(): String? {
        // A saved config of {"a":1} yields a javascript: URL that sets window.config to that
        // object, so the stored string must be a valid JavaScript expression.
        return if (!mRepository.powerWebViewConfig.isNullOrEmpty()) {
            "javascript:(function() { window.config = ${mRepository.powerWebViewConfig}; })()"
        } else {
            null
        }
    }
}
