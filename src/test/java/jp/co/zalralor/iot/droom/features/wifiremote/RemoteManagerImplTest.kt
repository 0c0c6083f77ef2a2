/*
 * Runs RemoteManagerImpl.updateFirmware under Robolectric in cases that fail, checks the
 * WfireErrorCode each one yields, and checks the support-coded messages that WfireException
 * builds. Each update test puts the phone's Wi-Fi on HomeNet through PhoneWifi before making the
 * manager. failureOf then subscribes to the returned Completable and waits through harness.waitFor
 * for its error.
 */
package jp.co.zalralor.iot.droom.features.wifiremote

import android.os.Build

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.PhoneWifi
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireErrorCode
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireException

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import standin.backend.State

import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteManagerImplTest {

    @get:Rule
    val harness = Harness()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun failureOf(update: io.reactivex.Completable): WfireErrorCode {
        var error: Throwable? = null
        update.subscribe({}, { error = it })
        // Only an error ends this wait early, because an update that completes leaves error null.
        harness.waitFor("the failure", 30) { error != null }
        // Any other Throwable fails the test here with a ClassCastException.
        return (error as WfireException).errorCode
    }

    @Test
    fun aFirmwareThatWasNotDownloadedIsADownloadFailure() {
        PhoneWifi("HomeNet")

        assertEquals(WfireErrorCode.DOWNLOAD_FIRMWARE_FAIL, failureOf(RemoteManagerImpl(app).updateFirmware(State.MAC, "missing.bin", "127.0.0.1")))
    }

    @Test
    fun aRemoteThatIsNotOnTheNetworkIsNotFound() {
        PhoneWifi("HomeNet")
        // Ten bytes in remote.bin mean the firmware is found, so the expected failure moves from
        // the download to the search for the remote.
        File(app.filesDir, "remote.bin").writeBytes(ByteArray(10))

        assertEquals(WfireErrorCode.SEARCH_CONNECTED_FAIL, failureOf(RemoteManagerImpl(app).updateFirmware(State.MAC, "remote.bin", "127.0.0.1")))
    }

    @Test
    fun anErrorNamesItsSupportCode() {
        val message = WfireException(WfireErrorCode.ENABLE_CLOUD_FAIL).getMessage(app)

        // Release 9 gives 0900 and 7.1.1 gives 0701: two digits each for the major and minor
        // parts, and 00 when there is no minor part.
        val os = Build.VERSION.RELEASE.split(".").let { it[0].padStart(2, '0') + (it.getOrNull(1)?.padStart(2, '0') ?: "00") }
        assertEquals("The remote could not be connected to the cloud. (code 1${os}010509)", message)
        assertEquals("The firmware could not be updated. (code 1${os}01050D)", WfireException(WfireErrorCode.UPDATE_FIRMWARE_FAIL).getMessage(app))
        assertEquals(app.getString(jp.co.zalralor.iot.droom.R.string.error_unexpected), WfireException(WfireErrorCode.UNKNOW).getMessage(app))
    }
}
