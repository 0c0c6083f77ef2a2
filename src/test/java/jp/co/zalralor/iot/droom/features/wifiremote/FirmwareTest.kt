package jp.co.zalralor.iot.droom.features.wifiremote

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.PhoneWifi
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.home.openHome

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import standin.backend.State
import standin.device.DeviceStandIn

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {

    @get:Rule
    val harness = Harness()

    private val device = DeviceStandIn(State.MAC).start().apply { wifiMode = 1 }

    @After
    fun stopDevice() = device.stop()

    /**
     * Picks the last shown dialog that is still showing and whose message equals text, or null.
     */
    private fun dialogSaying(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == text }

    private fun accept(home: HomeActivity) {
        // The offer can arrive after Home's own requests, so the test waits before clicking the
        // positive button.
        harness.waitFor("the update offer") { dialogSaying(home.getString(R.string.home_dialog_title_update)) != null }
        (dialogSaying(home.getString(R.string.home_dialog_title_update)) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theRemotesFirmwareIsUpdatedFromTheBackEnd() {
        PhoneWifi("HomeNet")
        // A 2500-byte image whose first two bytes are set to 1 and 3, matching the remote_1_3 name
        // and the version pair expected on the device.
        val image = ByteArray(2500) { (it * 7).toByte() }.apply { this[0] = 1; this[1] = 3 }
        harness.backend.state.firmware = "remote_1_3.bin" to image
        val home = harness.openHome()

        accept(home)

        // The transfer to the device can take a while, hence the longer limit.
        harness.waitFor("the result", 90) { dialogSaying(home.getString(R.string.home_dialog_update_success)) != null }
        assertArrayEquals(image, device.firmware)
        assertEquals(1 to 3, device.firmwareVersion)
        assertEquals(0, device.firmMode)
    }

    /**
     * Writes each file under folder/ into a zip and returns the zip's bytes; closing the stream in
     * use finishes the archive before the bytes are read.
     */
    private fun zip(folder: String, files: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            files.forEach { (name, data) ->
                zip.putNextEntry(ZipEntry("$folder/$name"))
                zip.write(data)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /** Opens Home on the home network with the module [files] on the back end, and accepts the update that Home offers. */
    private fun acceptWifiUpdate(files: Map<String, ByteArray>): HomeActivity {
        PhoneWifi("HomeNet")
        harness.backend.state.wifiFirmware = "wifi_2.0.0.zip" to zip("wifi_2.0.0", files)
        val home = harness.openHome()
        // Reports storage permission as granted with request code 2, which the update path goes
        // through.
        home.onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        accept(home)
        return home
    }

    @Test
    fun theWifiModulesFirmwareReachesTheRemote() {
        val main = ByteArray(3000) { it.toByte() }
        val sub = ByteArray(1000) { (255 - it).toByte() }
        // The names start with 1_ and 2_, and the device is expected to keep each file under that
        // number.
        val home = acceptWifiUpdate(mapOf("1_main_2.0.0.bin" to main, "2_sub_2.0.0.bin" to sub))

        harness.waitFor("the result", 90) { dialogSaying(home.getString(R.string.home_dialog_update_success)) != null }
        assertArrayEquals(main, device.wifiModuleFiles[1])
        assertArrayEquals(sub, device.wifiModuleFiles[2])
        // The version the device reports is the sub file's name without its .bin extension.
        assertEquals("2_sub_2.0.0", device.wifiVersion)
        // The back end is told once about the package for Living room.
        assertEquals(listOf("wifi_2.0.0" to "Living room"), harness.backend.state.wifiUpdatesReported.toList())
    }

    @Test
    fun aWifiModuleThatDoesNotComeBackIsAFailedUpdate() {
        val home = acceptWifiUpdate(mapOf("1_main_2.0.0.bin" to ByteArray(100)))

        // Waits until the device has received command 0xC5, then stops it so that the update
        // cannot finish.
        harness.waitFor("the update command", 30) { 0xC5 in device.commands }
        device.stop()

        val results = listOf(R.string.home_dialog_update_error, R.string.home_dialog_update_success).map { home.getString(it) }
        // Waits for either result, so an unexpected success ends the wait early, then requires the
        // error dialog.
        harness.waitFor("the result", 90) { results.any { dialogSaying(it) != null } }
        assertNotNull(dialogSaying(results[0]))
        // A failed update must not be reported to the back end.
        assertTrue(harness.backend.state.wifiUpdatesReported.isEmpty())
    }
}
