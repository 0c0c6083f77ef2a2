package jp.co.zalralor.iot.droom.features.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.openHome
import jp.co.zalralor.iot.droom.features.trackingservice.TrackingLocationService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import standin.backend.State

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    @get:Rule
    val harness = Harness()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Grants fine, coarse and background location through the Robolectric shadow of the
     * application, so later permission checks in app code see them as granted.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    @Test
    fun homeStartsTrackingOnceLocationIsAllowedInTheSettings() {
        val home = harness.openHome()
        // Calls the denied-permission callback directly with background location, so no real
        // permission prompt is needed before the dialog appears.
        home.onPermissionsDenied(2, mutableListOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_accept).performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, harness.nextStarted(home).action)

        grantLocation()
        // Pausing and resuming Home stands in for the user coming back from the settings screen,
        // and the service start is expected only after this.
        harness.controller(home).pause().resume()

        assertEquals(TrackingLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * Builds a GPS-provider fix stamped with the current time. One degree of latitude is about 111
     * km, so the offsets used below are about 110 m (0.001), 170 m (0.0015) and 1.1 km (0.01)
     * north of home.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    @Test
    fun arrivingNearHomeAsksForTheGoingHomeRequestOncePerArrival() {
        grantLocation()
        harness.logIn()
        val home = harness.backend.state.accounts[State.EMAIL]!!
        // Creates the service and runs onStartCommand with flags 0 and start id 1, so it is live
        // and its onLocationChanged can be called directly from the test.
        val controller = Robolectric.buildService(TrackingLocationService::class.java, Intent(app, TrackingLocationService::class.java)).create().startCommand(0, 1)
        val service = controller.get()

        // Fixes come every few seconds; the first ones may arrive before the home's coordinates.
        harness.waitFor("the going-home request") {
            // The condition both sends a fix and checks the count, so each time waitFor evaluates
            // it another near-home fix goes out until the first request is counted.
            service.onLocationChanged(fix(home.latitude + 0.001, home.longitude))
            harness.backend.state.goHomeRequests == 1
        }
        // Trace: the 0.0015 fix is still near home and must not count again. The 0.01 fix moves
        // away, and the exact-home fix is a new arrival, which makes the second request that the
        // next wait expects.
        service.onLocationChanged(fix(home.latitude + 0.0015, home.longitude))
        service.onLocationChanged(fix(home.latitude + 0.01, home.longitude))
        service.onLocationChanged(fix(home.latitude, home.longitude))
        harness.waitFor("the second arrival") { harness.backend.state.goHomeRequests == 2 }
        // Home's coordinates are fetched once and reused for both arrivals.
        assertEquals(1, harness.backend.state.requests.count { it == "GET /api/v2/app/coordinates" })

        // With the access token cleared, the next fix is expected to make the service stop itself,
        // and the request count must stay at two.
        harness.prefs().accessToken = ""
        Thread.sleep(100)
        service.onLocationChanged(fix(home.latitude, home.longitude))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(2, harness.backend.state.goHomeRequests)
    }
}
