/*
 * The data that the back-end stand-in keeps (see BackendStandIn): what a fresh back end holds,
 * and everything that requests change.
 */
package standin.backend

import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

class Contract(val number: String, val phone: String, val rooms: List<String>, val serials: List<Pair<String, String>>)

class Appliance(
    val id: Int,
    var deviceId: String,
    var label: String,
    val type: String,
    val room: String,
    val sequenceNumber: Int
)

class Timer(val id: Int, var on: String?, var off: String?, var atHome: String?)

class Notice(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val notifiedAt: String,
    var read: Boolean = false,
    val url: String? = null,
    val buttonType: String? = null,
    val homeElectronicId: Int? = null,
    val code: String? = null,
    val app: Int? = null,
    val from: String? = null,
    val to: String? = null,
    val reasons: List<Pair<String, String>> = emptyList()
)

class Account(val email: String, var password: String) {
    var activationCode: String = ""
    var activated = false
    var contract: Contract? = null
    val userId = "user-" + email.hashCode().toUInt().toString(16)
    /** Each room's Wi-Fi remote (MAC address); a room shows in Home once it has one. */
    val remotes = linkedMapOf<String, String>()
    val appliances = mutableListOf<Appliance>()
    val timers = mutableMapOf<Int, Timer>()
    val scenarios = mutableMapOf<Pair<String, String>, Map<String, String>>()
    val notices = mutableListOf<Notice>()
    /** The daily use (kWh) by date, and the monthly threshold. */
    val electrics = sortedMapOf<LocalDate, Float>()
    var threshold = 300
    var webView = true
    var chart = true
    var dialog: Map<String, String> = emptyMap()
    var latitude = 35.681236
    var longitude = 139.767125
    var thing = "wfirex-thing-" + userId
    val pushTokens = mutableMapOf<String, String>()
}

class Command(val code: String, val homeElectronicId: Int, val heatstroke: String)

class Mail(val to: String, val subject: String, val link: String)

class State {
    var version = "1.5.1"
    val accounts = mutableMapOf<String, Account>()
    val contracts = mutableMapOf<String, Contract>()
    val tokens = mutableMapOf<String, String>()
    /** Makers of each appliance type, each with its IR code sets (device id to label). */
    val makers = mutableMapOf<String, List<Pair<String, List<Pair<String, String>>>>>()
    val commands = CopyOnWriteArrayList<Command>()
    val testSignals = CopyOnWriteArrayList<Pair<String, String>>()
    val latestCodes = mutableMapOf<Int, String>()
    var aircon = "off"
    val sensors = mutableMapOf<String, Pair<Float, Float>>()
    val outbox = CopyOnWriteArrayList<Mail>()
    val requests = CopyOnWriteArrayList<String>()
    /** Paths that answer with the given error status, as a back end that is down would. */
    val failing = mutableMapOf<String, Int>()
    var goHomeRequests = 0
    /** The IR remote firmware offered to every room (file name and bytes), if any. */
    var firmware: Pair<String, ByteArray>? = null
    /** The Wi-Fi module firmware (a zip of 1*.bin and 2*.bin), if any. */
    var wifiFirmware: Pair<String, ByteArray>? = null
    val wifiUpdatesReported = CopyOnWriteArrayList<Pair<String, String>>()
    private var nextId = 100

    fun newId() = nextId++

    fun account(email: String) = accounts[email] ?: throw ApiError(404, "No account for $email")

    companion object {
        const val EMAIL = "resident@example.com"
        const val PASSWORD = "password123"
        const val CONTRACT = "1234567"
        const val PHONE = "0312345678"
        const val NEW_CONTRACT = "7654321"
        const val NEW_PHONE = "0398765432"
        const val MAC = "a0b1c2d3e4f5"

        /**
         * A back end with one activated resident (a living room with a Wi-Fi remote, an air
         * conditioner, a TV and a light; a bedroom without a remote), a free contract for
         * registering a new account, and makers for every appliance type.
         */
        fun seeded() = State().apply {
            contracts[CONTRACT] = Contract(CONTRACT, PHONE, listOf("Living room", "Bedroom"), listOf("WFIREX4" to MAC))
            contracts[NEW_CONTRACT] = Contract(NEW_CONTRACT, NEW_PHONE, listOf("Living room", "Kitchen"), listOf("WFIREX4" to "b0c1d2e3f4a5"))
            accounts[EMAIL] = Account(EMAIL, PASSWORD).apply {
                activated = true
                contract = contracts[CONTRACT]
                remotes["Living room"] = MAC
                appliances += Appliance(newId(), "ac-1", "AC 1", "aircon", "Living room", 1)
                appliances += Appliance(newId(), "tv-1", "TV 1", "tv", "Living room", 1)
                appliances += Appliance(newId(), "light-1", "Light 1", "light", "Living room", 1)
                val today = LocalDate.now()
                for (day in 0L..400L) electrics[today.minusDays(day)] = 8f + (day % 7)
                notices += Notice(newId(), "Heatstroke", "Heatstroke alert", "It is hot in the living room.", "2026/12/01 10:00:00",
                    reasons = listOf("Temperature" to "31 °C"))
                notices += Notice(newId(), "Excess", "Electricity use", "You used more than usual.", "2026/12/02 09:30:00",
                    from = today.minusDays(6).toString().replace("-", ""), to = today.toString().replace("-", ""))
            }
            makers["aircon"] = listOf("Maker A" to listOf("ac-a1" to "AC code A1", "ac-a2" to "AC code A2"),
                "Maker B" to listOf("ac-b1" to "AC code B1"))
            makers["tv"] = listOf("Maker A" to listOf("tv-a1" to "TV code A1", "tv-a2" to "TV code A2"))
            makers["light"] = listOf("Maker C" to listOf("light-c1" to "Light code C1", "light-c2" to "Light code C2"))
            sensors["Living room"] = 26.5f to 48f
        }
    }
}
