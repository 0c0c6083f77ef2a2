package jp.co.zalralor.iot.droom.features.connectremote

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView

import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.services.iot.AWSIotClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.PhoneWifi
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.features.connectremote.connectremote.ConnectRemoteActivity
import jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm.ConnectRemoteConfirmActivity
import jp.co.zalralor.iot.droom.features.connectremote.devicelist.ConnectRemoteDeviceListActivity
import jp.co.zalralor.iot.droom.features.connectremote.scanqrcode.ConnectRemoteScanQRCodeActivity
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.selectroom.SelectRoomActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import standin.backend.Account
import standin.backend.State
import standin.device.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectRemoteTest {

    @get:Rule
    val harness = Harness()

    /**
     * Written without colons. The first test types the colon form and expects this form back in
     * the account's remotes.
     */
    private val mac = "b0c1d2e3f4a5"
    /**
     * JUnit builds a new instance for each test, so each test gets its own running device, which
     * stopDevice stops afterwards.
     */
    private val device = DeviceStandIn(mac).start()
    /**
     * Set only by newResident, so calling connecting() before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var phone: PhoneWifi

    @After
    fun stopDevice() = device.stop()

    /**
     * Looked up again on every read; the !! fails unless newResident has already stored the
     * account.
     */
    private val account get() = harness.backend.state.accounts["new@example.com"]!!

    /** A resident who has just activated an account and has no remote yet, on the home network. */
    private fun newResident() {
        // An activated account tied to NEW_CONTRACT and holding no remotes yet, so the app treats
        // it as needing a remote.
        harness.backend.state.accounts["new@example.com"] = Account("new@example.com", "password123").apply {
            activated = true
            contract = harness.backend.state.contracts[State.NEW_CONTRACT]
        }
        harness.logIn("new@example.com")
        phone = PhoneWifi("HomeNet")
        val app = RuntimeEnvironment.getApplication()
        // Location is needed to read the current SSID and the camera to scan QR codes; enabling
        // GPS as well keeps the app from stopping to ask for location services.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }


    /**
     * Types the MAC only when one is given, because the QR and list flows arrive with the field
     * already filled. It then enters the router password, presses the bottom-right button, accepts
     * the confirmation dialog and returns the intent that started next.
     */
    private fun confirm(screen: ConnectRemoteConfirmActivity, mac: String? = null): Intent {
        mac?.let { screen.findViewById<HREditText>(R.id.etMacAddress).text = it }
        screen.findViewById<HREditText>(R.id.etRouterPassword).text = "secret"
        screen.findViewById<View>(R.id.btnBottomRight).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return harness.nextStarted(screen)
    }

    /** Lets the connection run, the phone joining the networks that the app asks for, until a screen opens or [until] holds. */
    private fun connecting(screen: ConnectRemoteActivity, until: () -> Boolean = { false }): Intent? {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in next. The
        // method returns null when the wait ends only because until() holds.
        harness.waitFor("the connection", 90) {
            phone.answer(device, "HomeNet")
            next = shadowOf(screen).nextStartedActivity
            next != null || until()
        }
        return next
    }

    @Test
    fun connectARemoteByItsSsidThenChooseItsRoom() {
        newResident()
        val select = harness.launch(ConnectRemoteSelectTypeActivity::class.java)
        // Picks the rex4 layout and then the SSID route, which is expected to open the confirm
        // screen.
        select.findViewById<View>(R.id.layout_rex4).performClick()
        select.findViewById<View>(R.id.clSSID).performClick()
        val confirm = harness.start(harness.nextStarted(select)) as ConnectRemoteConfirmActivity
        // The confirm screen is expected to fill in the network the phone is currently on.
        assertEquals("HomeNet", confirm.findViewById<HREditText>(R.id.etRouterSSID).text)

        val connect = harness.start(confirm(confirm, "b0:c1:d2:e3:f4:a5")) as ConnectRemoteActivity
        val next = connecting(connect)!!

        assertEquals(SelectRoomActivity::class.java.name, next.component?.className)
        assertEquals("HomeNet" to "secret", device.routerSsid to device.routerPassword)
        assertTrue(device.cloudEnabled)
        assertEquals(account.thing, device.clientId)
        assertTrue(AWSIotClient.Cloud.thingPrincipals[account.thing]!!.isNotEmpty())

        val rooms = harness.start(next) as SelectRoomActivity
        // Row 1 is the room the last assertion expects, Kitchen.
        harness.row(rooms.findViewById(R.id.rvSelectRoom), 1).performClick()
        rooms.findViewById<View>(R.id.btnBottomRight).performClick()
        assertEquals(HomeActivity::class.java.name, harness.nextStarted(rooms).component?.className)
        assertEquals(mac, account.remotes["Kitchen"])
    }

    @Test
    fun locationIsAskedForAtOnceAndNotAgainOnceTheSystemStopsAsking() {
        newResident()
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions start out denied, so the SSID tap has to request them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val select = harness.launch(ConnectRemoteSelectTypeActivity::class.java)
        select.findViewById<View>(R.id.layout_rex4).performClick()
        select.findViewById<View>(R.id.clSSID).performClick()

        val asked = shadowOf(select).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Answers the request as the system would after a partial grant, with fine location denied
        // and coarse location granted.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))

        // assertSame proves no second request was made; the app shows its explanation instead.
        assertSame(asked, shadowOf(select).lastRequestedPermission)
        assertEquals(select.getString(R.string.connect_remote_select_type_permission_explain_location), shownMessage())
    }

    @Test
    fun skippingGoesHomeAndIsRemembered() {
        newResident()
        val select = harness.launch(ConnectRemoteSelectTypeActivity::class.java)

        select.findViewById<View>(R.id.lnSkipLinking).performClick()

        val home = harness.nextStarted(select)
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // A skipped linking is expected to open home with an empty room list.
        assertTrue(home.getBundleExtra("extra_args")!!.getParcelableArrayList<android.os.Parcelable>("extra_list_room")!!.isEmpty())
        // A fresh launch that goes straight from splash to home shows that the skip was stored.
        val splash = harness.launch(jp.co.zalralor.iot.droom.features.splash.SplashActivity::class.java)
        assertEquals(HomeActivity::class.java.name, harness.nextStarted(splash).component?.className)
    }

    @Test
    fun theQrCodeGivesTheMacAddress() {
        newResident()
        val args = Bundle().apply { putString("extra_args", "WFIREX3") }
        val scan = harness.launch(ConnectRemoteScanQRCodeActivity::class.java, Intent().putExtra("extra_args", args))

        // Feeds the scanner a QR result whose text is the bare MAC.
        scan.handleResult(Result(mac, null, null, BarcodeFormat.QR_CODE))

        val confirm = harness.start(harness.nextStarted(scan)) as ConnectRemoteConfirmActivity
        assertEquals(mac, confirm.findViewById<HREditText>(R.id.etMacAddress).text)
        // confirm is called without a MAC, so the scanned value is the one sent. The model passed
        // to the scan screen must be carried on to the connect screen.
        assertEquals("WFIREX3", confirm(confirm).getBundleExtra("extra_args")!!.getString("extra_model"))
    }

    @Test
    fun theContractsRemotesAreListedAfterActivation() {
        newResident()
        // Maps each MAC to its model, as the device list screen receives it.
        val args = Bundle().apply { putSerializable("extra_args", hashMapOf(mac to "WFIREX4")) }
        val list = harness.launch(ConnectRemoteDeviceListActivity::class.java, Intent().putExtra("extra_args", args))

        harness.row(list.findViewById(R.id.rvDevices), 0).performClick()
        list.findViewById<View>(R.id.btnBottomRight).performClick()

        val confirm = harness.start(harness.nextStarted(list)) as ConnectRemoteConfirmActivity
        assertEquals(mac, confirm.findViewById<HREditText>(R.id.etMacAddress).text)
    }

    private fun shownMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Opens the connect screen directly with all four arguments, skipping the selection and
     * confirm screens.
     */
    private fun connectTo(): ConnectRemoteActivity {
        val args = Bundle().apply {
            putString("extra_mac_address", mac)
            putString("extra_model", "WFIREX4")
            putString("extra_router_ssid", "HomeNet")
            putString("extra_router_password", "secret")
        }
        return harness.launch(ConnectRemoteActivity::class.java, Intent().putExtra("extra_args", args))
    }

    @Test
    fun aRemoteThatDoesNotAnswerLeavesTheAppOnTheUsualNetwork() {
        newResident()
        // Stopped before connecting, so the remote never answers.
        device.stop()
        val connect = connectTo()

        connecting(connect) { ShadowDialog.getLatestDialog()?.isShowing == true }

        val message = shownMessage()
        // Only the start of the message is compared, so the rest of the code number and text may
        // vary.
        assertTrue(message, message.startsWith("The remote could not join the router. (code 1"))
        // After the failure the process must no longer be bound to the remote's network.
        assertNull(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).boundNetworkForProcess)
    }

    @Test
    fun aFailedStepShowsItsErrorAndRetryConnects() {
        newResident()
        // An empty thing is expected to make the cloud-settings step fail.
        account.thing = ""
        val connect = connectTo()

        connecting(connect) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = shownMessage()
        assertTrue(message, message.startsWith("The cloud settings could not be obtained. (code 1"))
        // The failure leaves the bottom bar with its retry button on screen.
        assertEquals(View.VISIBLE, connect.findViewById<View>(R.id.rlBottom).visibility)

        // The thing is restored before retrying, so the retried connection can get cloud settings.
        account.thing = "wfirex-thing-kitchen"
        device.wifiMode = 0
        connect.findViewById<View>(R.id.btnBottomRetry).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(SelectRoomActivity::class.java.name, connecting(connect)!!.component?.className)
        // The device now holds the restored thing, which shows the retry fetched the cloud
        // settings again.
        assertEquals("wfirex-thing-kitchen", device.clientId)
    }
}
