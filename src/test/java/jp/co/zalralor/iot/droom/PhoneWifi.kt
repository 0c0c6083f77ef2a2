package jp.co.zalralor.iot.droom

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

import standin.device.DeviceStandIn

import java.net.InetAddress

import javax.net.SocketFactory

/**
 * The phone's Wi-Fi as the system keeps it, on loopback: its address and DHCP lease are
 * 127.0.0.1 with a host mask, so that every packet the app sends, broadcasts included, stays on
 * this machine. Like the system, it joins the network that the app asks for.
 */
class PhoneWifi(initialSsid: String) {

    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val network: Network = ShadowNetwork.newInstance(NET_ID).also { shadowOf(it).setSocketFactory(SocketFactory.getDefault()) }

    var ssid = ""
        private set

    init {
        join(initialSsid)
    }

    fun join(ssid: String) {
        this.ssid = ssid
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        shadowOf(info).setSSID("\"$ssid\"")
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = LOOPBACK; netmask = -1; gateway = LOOPBACK })
        val state = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(connectivity).clearAllNetworks()
        shadowOf(connectivity).addNetwork(network, state)
        shadowOf(connectivity).setActiveNetworkInfo(state)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    }

    /**
     * While the app asks for a network, joins the one it can reach: the remote's own access point
     * until the remote has joined the router, the router after that.
     */
    fun answer(device: DeviceStandIn?, routerSsid: String) {
        val callbacks = shadowOf(connectivity).networkCallbacks
        if (callbacks.isEmpty() || device == null) return
        val target = if (device.wifiMode == 0) device.model + "_" + device.mac.takeLast(6) else routerSsid
        if (target != ssid) {
            join(target)
            callbacks.forEach { it.onAvailable(network) }
        }
    }

    companion object {
        private const val NET_ID = 4242
        /** 127.0.0.1 as Android stores an IPv4 address in an int (first octet lowest). */
        private const val LOOPBACK = 0x0100007f
    }
}
