package jp.co.zalralor.iot.droom.features.wifiremote

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.PhoneWifi

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import standin.device.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class RemoteManagerImplTest {

    @get:Rule
    val harness = Harness()

    private val device = DeviceStandIn("a0b1c2d3e4f5").start()

    @After
    fun stopDevice() = device.stop()

    @Test
    fun connectJoinsTheRouter() {
        val phone = PhoneWifi("HomeNet")
        val manager = RemoteManagerImpl(RuntimeEnvironment.getApplication())
        var result: jp.co.zalralor.iot.droom.data.WfirexModel? = null
        var error: Throwable? = null
        manager.connectWFirexDevice("WFIREX4", "a0b1c2d3e4f5", "HomeNet", "secret", isWfirex3 = false)
            .subscribe({ result = it }, { error = it })
        harness.waitFor("the connection", 60) { phone.answer(device, "HomeNet"); result != null || error != null }
        error?.printStackTrace()
        assertEquals("127.0.0.1", result!!.ipAddress)
        assertEquals("HomeNet", device.routerSsid)
        assertEquals("secret", device.routerPassword)
    }
}
