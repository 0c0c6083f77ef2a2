package jp.co.zalralor.iot.droom.features.electricity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Electric
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.electricityconsumption.ElectricityConsumptionActivity
import jp.co.zalralor.iot.droom.features.home.openHome
import jp.co.zalralor.iot.droom.features.settings.SettingsActivity
import jp.co.zalralor.iot.droom.views.LineElectricsView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowLegacyPath

import standin.backend.State

import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ElectricityTest {

    @get:Rule
    val harness = Harness()

    /**
     * Looks up the bridge object registered under the name "imt4dl" and calls postMessage on it,
     * as the portal's script would.
     */
    private fun ElectricityConsumptionActivity.post(message: String) {
        val bridge = shadowOf(findViewById<WebView>(R.id.webView)).getJavascriptInterface("imt4dl") as ElectricityConsumptionActivity.JsObject
        bridge.postMessage(message)
    }

    @Test
    fun theElectricityTabOpensThePortalAndItsMessagesLeadBack() {
        val home = harness.openHome()
        // Selecting the electricity tab is expected to start the portal activity rather than show
        // a page.
        home.findViewById<ViewPager>(R.id.vpContainer).currentItem = Tab.ELECTRICITY.getRealIndex(true)
        val opened = harness.nextStarted(home)
        assertEquals(ElectricityConsumptionActivity::class.java.name, opened.component?.className)
        val portal = harness.start(opened) as ElectricityConsumptionActivity
        // The portal URL carries the stored access token as idtoken.
        assertEquals("https://energy.example/login?idtoken=" + harness.prefs().accessToken,
            shadowOf(portal.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // update-config is expected to store its config object, and moveToSettings to close the
        // portal with a result.
        portal.post("""{"action":"update-config","config":{"room":"Living room"}}""")
        portal.post("""{"action":"moveToSettings"}""")
        harness.waitFor("the portal to close") { portal.isFinishing }

        // Hands the portal's result back to home as the system would; home is then expected to
        // open settings.
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, shadowOf(portal).resultIntent)
        assertEquals(SettingsActivity::class.java.name, harness.nextStarted(home).component?.className)
        // Only the inner config object is kept, as a JSON string.
        assertEquals("""{"room":"Living room"}""", harness.prefs().powerWebViewConfig)
    }

    /**
     * A fixed GET request with no headers; only the URL and the main-frame flag differ between
     * calls.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlyAFailedPageHidesThePortal() {
        harness.logIn()
        val portal = harness.launch(ElectricityConsumptionActivity::class.java)
        val webView = portal.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient

        // Errors for an image and a script, neither in the main frame, must leave the portal on
        // screen.
        client.onReceivedHttpError(webView, request("https://energy.example/icon.png", false), WebResourceResponse("image/png", null, 404, "Not Found", emptyMap(), null))
        client.onReceivedError(webView, request("https://energy.example/app.js", false), null)
        assertEquals(View.VISIBLE, webView.visibility)

        // A 404 for the main frame hides the WebView and shows the reload layout.
        client.onReceivedHttpError(webView, request("https://energy.example/login", true), WebResourceResponse("text/html", null, 404, "Not Found", emptyMap(), null))
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, portal.findViewById<View>(R.id.clReload).visibility)
    }

    @Test
    fun theForecastLineIsDrawnAfreshAtEachSize() {
        val line = LineElectricsView(RuntimeEnvironment.getApplication(), null)
        // Three points with forecast values 0, 50 and 100 on the same date.
        line.setData(listOf(0, 50, 100).map { Gson().fromJson("""{"date":"2026-12-01","end_of_month_forecast_value":$it}""", Electric::class.java) }, null, 0)
        // Lays the view out at the given size, draws it onto a bitmap canvas and returns the x
        // coordinates of the first path drawn.
        fun drawnAt(width: Int, height: Int): List<Float> {
            val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
            line.layout(0, 0, width, height)
            line.draw(canvas)
            return Shadow.extract<ShadowLegacyPath>(Shadow.extract<ShadowLegacyCanvas>(canvas).getDrawnPath(0)).points.map { it.x }
        }

        // The expected values fit (i + 0.5) × width / 7. At 1050 that is 75, 225 and 375, and at
        // twice the size every x doubles, so the line must be recalculated for each layout.
        assertEquals(listOf(75f, 225f, 375f), drawnAt(1050, 505))
        assertEquals(listOf(150f, 450f, 750f), drawnAt(2100, 1010))
    }

    /**
     * Logs in, launches the chart and waits until the view model has a response.
     */
    private fun chart(intent: Intent? = null): ChartElectricActivity {
        harness.logIn()
        val chart = harness.launch(ChartElectricActivity::class.java, intent)
        harness.waitFor("the chart") { chart.mViewModel.electricResponse.value != null }
        return chart
    }

    private fun lastElectricsQuery() = harness.backend.state.requests.last { it.startsWith("GET /api/v2/app/electrics") }

    @Test
    fun theChartShowsWeeksMonthsAndYears() {
        val chart = chart()
        val week = chart.mViewModel.electricResponse.value!!
        assertTrue(week.listElectric!!.size in 1..7)
        assertEquals(300, week.threshold)
        assertEquals("Electricity use", chart.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The chart starts at the current period, so there is nothing later to step to.
        assertFalse(chart.findViewById<View>(R.id.ivNext).isEnabled)

        chart.findViewById<View>(R.id.tvYear).performClick()
        // The year view is recognised by its seven-character dates (year and month), and the month
        // view below by ten-character dates.
        harness.waitFor("the year") { chart.mViewModel.electricResponse.value!!.listElectric!!.first().date.length == 7 }
        assertEquals(LocalDate.now().year.toString(), chart.findViewById<TextView>(R.id.tvTimeChart).text.toString())

        // Stepping back one year makes "next" available again.
        chart.findViewById<View>(R.id.ivPrevious).performClick()
        harness.waitFor("the year before") { chart.findViewById<TextView>(R.id.tvTimeChart).text.toString() == (LocalDate.now().year - 1).toString() }
        assertTrue(chart.findViewById<View>(R.id.ivNext).isEnabled)

        chart.findViewById<View>(R.id.tvMonth).performClick()
        harness.waitFor("the month") { chart.mViewModel.electricResponse.value!!.listElectric!!.first().date.length == 10 }
        // Even after stepping back a year, the month tab is expected to show the current month.
        assertTrue(chart.mViewModel.electricResponse.value!!.listElectric!!.all { it.date.startsWith(LocalDate.now().toString().take(7)) })
    }

    @Test
    fun aNotificationsChartIsMarkedReadAndOffersCooling() {
        val account = harness.backend.state.accounts[State.EMAIL]!!
        val excess = account.notices.first { it.type == "Excess" }
        val args = Bundle().apply { putInt("extra_notification_id", excess.id) }

        val chart = chart(Intent().putExtra("extra_args", args))

        // Opening the chart from a notice is expected to mark that notice read and to query
        // electrics.
        harness.waitFor("the notification's period") { excess.read && harness.backend.state.requests.any { it.startsWith("GET /api/v2/app/electrics") } }
        // The query is expected to use the notice's own range with daily values.
        assertEquals("GET /api/v2/app/electrics?from=${excess.from}&to=${excess.to}&type=day", lastElectricsQuery())
        // The period tabs are hidden when the chart shows a notice.
        assertEquals(View.GONE, chart.findViewById<View>(R.id.clTab).visibility)
        harness.waitFor("the rooms") { chart.mViewModel.listRoom.isNotEmpty() }

        chart.findViewById<View>(R.id.tvYes).performClick()

        assertEquals(HomeActivity::class.java.name, harness.nextStarted(chart).component?.className)
        val ac = account.appliances.first { it.type == "aircon" }.id
        // single() fails unless exactly one command reached the air conditioner, and that command
        // must be little_cold.
        assertEquals("little_cold", harness.backend.state.commands.single { it.homeElectronicId == ac }.code)
    }
}
