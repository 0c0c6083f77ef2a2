/*
 * Stand-in for the Wi-Fi IR remote (WFIREX3 / WFIREX4), a device that can't be had here: it
 * answers the remote's protocol on 127.0.0.1 from the state it keeps. Discovery is UDP (listens on
 * 50001, answers the phone on 50002); every command is one framed request and reply on TCP 60001
 * (frame: 0xAA, length u16, payload, CRC-8 with polynomial 0x85). It keeps its MAC, Wi-Fi mode,
 * router, internet time servers, certificates, cloud settings, firmware mode and versions, takes a
 * new MCU firmware block by block, and fetches a Wi-Fi module file from the phone's HTTP server
 * when told to.
 */
package standin.device

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList

class DeviceStandIn(val mac: String, val model: String = "WFIREX4") {

    /** 0 while the remote runs its own access point, 1 once it has joined the router. */
    @Volatile var wifiMode = 0
    @Volatile var routerSsid: String? = null
    @Volatile var routerPassword: String? = null
    @Volatile var timeServers: String? = null
    val certificates = sortedMapOf<Int, String>()
    @Volatile var cloudOn = false
    @Volatile var endpoint: String? = null
    @Volatile var clientId: String? = null
    @Volatile var subscribeTopic: String? = null
    @Volatile var publishTopics: String? = null
    /** 0 runs the application, 1 the loader that takes a new firmware. */
    @Volatile var firmMode = 0
    @Volatile var firmwareVersion = 1 to 0
    @Volatile var wifiVersion = "1.0.0"
    /** The last complete MCU firmware, and the Wi-Fi module files by SSID type. */
    @Volatile var firmware: ByteArray? = null
    val wifiModuleFiles = mutableMapOf<Int, ByteArray>()
    /** Every command byte received over TCP, in order. */
    val commands = CopyOnWriteArrayList<Int>()

    private var incoming = ByteArray(0)
    private var incomingSize = 0
    private var blocks = 0

    private val udp = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(LOOPBACK, UDP_PORT)) }
    private val tcp = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(LOOPBACK, TCP_PORT)) }

    val cloudEnabled: Boolean
        get() = cloudOn && !endpoint.isNullOrEmpty() && certificates.keys.containsAll(listOf(1, 2, 3))

    fun start(): DeviceStandIn {
        thread("device-udp") {
            val buffer = ByteArray(1024)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                udp.receive(packet)
                val payload = unframe(packet.data.copyOf(packet.length)) ?: continue
                if (payload[0] == INFO) {
                    val reply = frame(info())
                    udp.send(DatagramPacket(reply, reply.size, InetSocketAddress(packet.address, PHONE_UDP_PORT)))
                }
            }
        }
        thread("device-tcp") {
            while (!tcp.isClosed) {
                val socket = tcp.accept()
                thread("device-command") { socket.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() {
        udp.close()
        tcp.close()
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val header = ByteArray(3)
        input.readFully(header)
        if (header[0] != START) return
        val body = ByteArray(((header[1].toInt() and 0xff) shl 8) + (header[2].toInt() and 0xff) + 1)
        input.readFully(body)
        val payload = unframe(header + body) ?: return
        commands += payload[0].toInt() and 0xff
        val reply = synchronized(this) { handle(payload) }
        socket.getOutputStream().apply { write(frame(reply)); flush() }
    }

    private fun handle(p: ByteArray): ByteArray {
        val command = p[0]
        val ok = byteArrayOf(command, 0)
        return when (command.toInt() and 0xff) {
            0x1E -> info()
            0xC4 -> byteArrayOf(command, 0) + lengthAndText(wifiVersion)
            0xA4 -> byteArrayOf(command, 0, firmwareVersion.first.toByte(), firmwareVersion.second.toByte())
            0xA2 -> byteArrayOf(command, 0, firmMode.toByte())
            0xA1 -> ok.also { firmMode = 1 }
            0xA6 -> ok.also {
                incomingSize = ((p[2].toInt() and 0xff) shl 24) + ((p[3].toInt() and 0xff) shl 16) +
                    ((p[4].toInt() and 0xff) shl 8) + (p[5].toInt() and 0xff)
                incoming = ByteArray(incomingSize)
                blocks = 0
            }
            0xA7 -> ok.also {
                // The block index wraps at 256, so the count of blocks received places the data.
                val offset = blocks * BLOCK
                if (firmMode == 1 && offset < incomingSize) System.arraycopy(p, 2, incoming, offset, minOf(BLOCK, incomingSize - offset))
                blocks++
            }
            0xA9 -> ok.also { if (blocks * BLOCK >= incomingSize) firmware = incoming }
            0xA8 -> ok.also {
                // The new application announces its version in its first two bytes.
                firmware?.takeIf { it.size >= 2 }?.let { firmwareVersion = (it[0].toInt() and 0xff) to (it[1].toInt() and 0xff) }
                firmMode = 0
            }
            0xC1 -> ok.also {
                val (ssid, password) = text(p).split(',', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                routerSsid = ssid
                routerPassword = password
                wifiMode = p[1].toInt()
            }
            0xC5 -> {
                // Fetches the module file from the phone before answering, as the remote does,
                // trying again while the phone's server comes up.
                val file = fetch("http://" + text(p))
                wifiModuleFiles[p[1].toInt()] = file
                wifiVersion = text(p).substringAfterLast('/').substringBeforeLast('.')
                ok
            }
            0x1A -> ok.also { timeServers = text(p) }
            0x30 -> ok.also { if (p[1].toInt() == 0) certificates.clear() else certificates[p[1].toInt()] = text(p) }
            0x31 -> ok.also {
                cloudOn = p[1].toInt() == 1
                if (p.size > 4) text(p).split(',', limit = 2).let { endpoint = it[0]; clientId = it.getOrNull(1) }
                else { endpoint = null; clientId = null }
            }
            0x32 -> ok.also { subscribeTopic = text(p) }
            0x33 -> ok.also { publishTopics = text(p) }
            else -> byteArrayOf(command, 1)
        }
    }

    private fun fetch(url: String): ByteArray {
        repeat(30) {
            try {
                return URL(url).openStream().use { it.readBytes() }
            } catch (e: java.io.IOException) {
                Thread.sleep(100)
            }
        }
        return URL(url).openStream().use { it.readBytes() }
    }

    private fun info(): ByteArray = byteArrayOf(INFO, 0) + macBytes() +
        byteArrayOf(wifiMode.toByte(), (if (timeServers != null) 1 else 0).toByte(), firmMode.toByte(), (if (cloudEnabled) 0x3C else 0).toByte())

    private fun macBytes() = ByteArray(6) { mac.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** The text of a command laid out as [command, parameter, length u16, text]. */
    private fun text(p: ByteArray): String {
        val length = ((p[2].toInt() and 0xff) shl 8) + (p[3].toInt() and 0xff)
        return String(p, 4, length, StandardCharsets.UTF_8)
    }

    private fun lengthAndText(value: String): ByteArray {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
    }

    private fun thread(name: String, body: () -> Unit) = Thread {
        try {
            body()
        } catch (e: Exception) {
            // A closed socket ends the loop.
        }
    }.apply { this.name = name; isDaemon = true; start() }

    companion object {
        const val UDP_PORT = 50001
        const val PHONE_UDP_PORT = 50002
        const val TCP_PORT = 60001
        private const val BLOCK = 1024
        private const val START = 0xAA.toByte()
        private const val INFO = 0x1E.toByte()
        private val LOOPBACK: InetAddress = InetAddress.getLoopbackAddress()

        fun crc8(data: ByteArray): Byte {
            var crc = 0
            for (b in data) {
                crc = crc xor (b.toInt() and 0xff)
                repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x85) and 0xff else (crc shl 1) and 0xff }
            }
            return crc.toByte()
        }

        fun frame(payload: ByteArray) =
            byteArrayOf(START, (payload.size shr 8).toByte(), payload.size.toByte()) + payload + crc8(payload)

        /** The payload of a well-formed frame, or null. */
        fun unframe(data: ByteArray): ByteArray? {
            if (data.size < 5 || data[0] != START) return null
            val size = ((data[1].toInt() and 0xff) shl 8) + (data[2].toInt() and 0xff)
            if (data.size < size + 4) return null
            val payload = data.copyOfRange(3, 3 + size)
            return payload.takeIf { crc8(it) == data[3 + size] }
        }
    }
}
