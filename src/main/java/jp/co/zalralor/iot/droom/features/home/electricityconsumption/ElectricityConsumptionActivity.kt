/*
 * Hosts a WebView that loads the view model's start URL. Page scripts can send messages back
 * through a JavaScript bridge, and these become back or forward navigation. onCreate passes the
 * intent to the view model and observes its back and forward LiveData. onEvent then sets up the
 * WebView, the bridge, the client callbacks and the reload button. Main-frame load failures swap
 * the WebView for a reload layout, and help and mall links open in an external browser. The back
 * key first walks the WebView history and finishes the activity only once that history is empty.
 */
package jp.co.zalralor.iot.droom.features.home.electricityconsumption

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.common.controls.HRButton
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goBackWithResult
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.gone

import kotlin.reflect.KClass

class ElectricityConsumptionActivity : ViewModelActivity<ElectricityConsumptionViewModel>() {
    /**
     * Set while an external browser launch is pending, so repeated redirect callbacks open it only
     * once; onResume clears it when the user comes back.
     */
    private var isOnBrowser = false
    /**
     * Back leaves the activity only when the WebView has no history left, and the result always
     * carries an empty bundle under "extra_args".
     */
    override fun onBackPressed() {
        if (handleBackButton()) {
            val b = Bundle()
            val intent = Intent().apply {
                putExtra("extra_args", b)
            }
            setResult(Activity.RESULT_OK, intent)

            super.onBackPressed()
        }
    }

    override fun viewModelClass(): KClass<ElectricityConsumptionViewModel> {
        return ElectricityConsumptionViewModel::class
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electronicity_consumption)
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolBar, R.string.back)
        // Must run before onEvent, because webViewUrl is lateinit and reading it earlier throws
        // UninitializedPropertyAccessException.
        mViewModel.handleIntent(intent)
        mViewModel.back.observe(this, SafeObserver { goBackWithResult(it as Bundle?) })
        mViewModel.forward.observe(
            this, SafeObserver {
                // Unchecked cast; the view model only ever posts a Pair of a screen class and the
                // incoming bundle to forward.
                val pair = it as Pair<KClass<*>, Bundle?>
                goTo(pair.first, pair.second)
            }
        )
    }

    override fun onEvent() {
        val webView = findViewById<WebView>(R.id.webView)
        with(webView) {
            settings.apply {
                domStorageEnabled = true
                javaScriptEnabled = true
            }

            // Exposes JsObject to page scripts under this name; each postMessage call from
            // JavaScript is handed to the view model for parsing.
            addJavascriptInterface(
                JsObject {
                    mViewModel.handlePostedMessage(it)
                },
                "imt4dl"
            )
            loadUrl(mViewModel.webViewUrl)
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Only failures of the main document show the reload layout; a failed image or
                    // script request leaves the page visible.
                    if (request?.isForMainFrame == true) showReloadLayout(true)
                    super.onReceivedError(view, request, error)
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    if (errorResponse != null)
                        // Among HTTP errors, only a 404 on the main frame triggers the reload
                        // layout; other status codes leave the page as it is.
                        if (404 == errorResponse.statusCode && request?.isForMainFrame == true) {
                            showReloadLayout(true)
                        }
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Any SSL error shows the reload layout, and the base WebViewClient then
                    // cancels the load.
                    showReloadLayout(true)
                    super.onReceivedSslError(view, handler, error)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Runs on every page start, so a config saved by an earlier update-config
                    // message is set as window.config on later pages; when no config is saved,
                    // nothing is loaded.
                    val contentToInject = mViewModel.webViewConfigToInject()
                    if (!contentToInject.isNullOrEmpty()) {
                        val webViewToInject = findViewById<WebView>(R.id.webView)
                        webViewToInject.loadUrl(contentToInject)
                    }
                }

                // Both overloads go through checkRedirect; returning true stops the WebView from
                // loading the URL itself.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return checkRedirect(url)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    return checkRedirect(request?.url?.toString())
                }
            }
        }
        val btnReload = findViewById<HRButton>(R.id.btnReload)
        btnReload.setOnClickListener {
            // Reloads the current page and hides the reload layout so the WebView is visible
            // again.
            webView.reload()
            showReloadLayout(false)
        }
    }

    override fun onResume() {
        // Coming back from the external browser allows it to be launched again.
        isOnBrowser = false
        super.onResume()
    }

    // Help and mall links are opened in an external browser;
    // every other link is loaded inside the WebView
    fun checkRedirect(url: String?): Boolean {
        var shouldOverrideUrlLoading = false
        if (url?.startsWith("https://resident.example/users/faq") == true
            || url?.startsWith("https://mall.example") == true
        ) {
            if (!isOnBrowser) {
                try {
                    isOnBrowser = true
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ignored: Exception) {
                    isOnBrowser = false
                }
            }
            shouldOverrideUrlLoading = true
        }
        return shouldOverrideUrlLoading
    }

    fun handleBackButton(): Boolean {
        // Returns false after stepping back in the WebView history, which tells onBackPressed not
        // to finish; true means there is nothing left to go back to.
        val webView = findViewById<WebView>(R.id.webView)!!
        return if (webView.canGoBack()) {
            webView.goBack()
            // Going back also hides any reload layout left over from a failed load.
            showReloadLayout(false)
            false
        } else {
            true
        }
    }

    fun showReloadLayout(show: Boolean) {
        val layout = findViewById<ConstraintLayout>(R.id.clReload)!!
        // The layout and the WebView always receive opposite flags, so switching one also switches
        // the other.
        layout.gone(!show)

        val webView = findViewById<WebView>(R.id.webView)!!
        webView.gone(show)
    }

    class JsObject(private val onPostMessage: (String?) -> Unit) {
        /**
         * Required for the method to be callable from page JavaScript. It runs on a WebView thread
         * rather than the main thread, which is why the view model uses postValue.
         */
        @JavascriptInterface
        fun postMessage(data: String?) {
            onPostMessage(data)
        }
    }
}
