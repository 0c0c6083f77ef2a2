/*
 * The endpoints of the back-end stand-in (see BackendStandIn): each reads and changes [State].
 * Errors are a JSON {"message": ...} with 400 (bad input), 401 (missing or stale token), 404,
 * 422 (rejected) or 423 (account not activated yet).
 */
package standin.backend

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

class Routes(private val state: State) {

    fun handle(request: Request): Reply {
        val path = request.path.removePrefix("/api/v2/app")
        return when (request.method + " " + path) {
            "GET /versions" -> Reply.ok(mapOf("version" to state.version))
            "POST /login" -> login(request)
            "POST /users" -> register(request)
            "POST /users/check" -> userCheck(request)
            "POST /users/activate" -> activate(request)
            "POST /password_resets" -> resetPassword(request)
            else -> authorized(request, path)
        }
    }

    private fun authorized(request: Request, path: String): Reply {
        val token = request.token
        val account = state.tokens[token]?.let { state.accounts[it] } ?: throw ApiError(401, "Please log in again.")
        val segments = path.trim('/').split('/')
        return when (request.method + " " + path) {
            "DELETE /logout" -> Reply.ok().also { state.tokens.remove(token) }
            "DELETE /users" -> Reply.ok().also {
                state.accounts.remove(account.email)
                state.tokens.values.removeAll { it == account.email }
            }
            "PATCH /passwords" -> Reply.ok().also { account.password = request.field("password") }
            "GET /users/serial" -> Reply.ok(account.contract?.serials.orEmpty().map { mapOf("name" to it.first, "serial" to it.second) })
            "PUT /push_notifications" -> {
                account.pushTokens[request.field("device_token")] = request.field("active")
                Reply.ok(mapOf("active" to request.field("active")))
            }
            "GET /authorizations" -> Reply.ok(mapOf("authorizations" to listOf(mapOf("webview" to account.webView), mapOf("electrics" to account.chart))))
            "GET /home_electronics" -> Reply.ok(homeElectronics(account))
            "POST /home_electronics" -> registerAppliance(request, account)
            "POST /home_electronics/verify" -> testSignal(request, account)
            "GET /home_electronics/latest" -> Reply.ok(mapOf("code" to state.latestCodes[request.field("home_electronic_id").toInt()].orEmpty()))
            "GET /rooms" -> Reply.ok(mapOf("rooms" to account.contract?.rooms.orEmpty().map { room(account, it) }))
            "GET /makers" -> Reply.ok(mapOf("makers" to state.makers[request.field("type")].orEmpty().map { (maker, codes) ->
                mapOf("maker" to maker, "device" to codes.map { mapOf("device_id" to it.first, "label" to it.second) })
            }))
            "POST /commands" -> command(request, account)
            "GET /aircon" -> Reply.ok(mapOf("aircon" to state.aircon))
            "GET /sensors" -> state.sensors[request.field("room_name")]?.let { Reply.ok(mapOf("temperature" to it.first, "humidity" to it.second)) }
                ?: throw ApiError(404, "No sensor in ${request.field("room_name")}")
            "GET /timers" -> timer(account, request.field("home_electronic_id").toInt())
            "POST /timers" -> setTimer(request, account)
            "GET /notifications" -> Reply.ok(account.notices.map { notice(it) })
            "GET /mac_addresses" -> Reply.ok(mapOf("mac_addresses" to account.remotes.map { mapOf("mac_address" to it.value, "room_name" to it.key) }))
            "POST /mac_addresses" -> registerRemote(request, account)
            "GET /things" -> Reply.ok(mapOf("thing" to account.thing))
            "GET /dialogs" -> Reply.ok(account.dialog)
            "GET /gohome" -> Reply.ok().also { state.goHomeRequests++ }
            "GET /coordinates" -> Reply.ok(mapOf("latitude" to account.latitude, "longitude" to account.longitude))
            "GET /electrics" -> electrics(request, account)
            "GET /firmwares" -> firmware(request, account, state.firmware)
            "GET /wifimodule_firmwares" -> firmware(request, account, state.wifiFirmware)
            "POST /wifimodule_firmwares" -> Reply.ok().also { state.wifiUpdatesReported += request.field("filename") to request.field("room_name") }
            else -> when {
                segments.size == 2 && segments[0] == "notifications" -> notificationById(request, account, segments[1].toInt())
                segments.size == 2 && segments[0] == "scenarios" -> scenario(request, account, segments[1])
                else -> throw ApiError(404, "No such endpoint: ${request.method} ${request.path}")
            }
        }
    }

    private fun login(request: Request): Reply {
        val account = state.accounts[request.field("email")]
        if (account == null || account.password != request.field("password")) {
            throw ApiError(400, "The e-mail address or the password is wrong.")
        }
        if (!account.activated) throw ApiError(423, "The account is not activated yet.")
        return Reply.ok(mapOf("access_token" to newToken(account)))
    }

    private fun register(request: Request): Reply {
        val email = request.field("email")
        val password = request.field("password")
        if (state.accounts[email]?.activated == true) throw ApiError(422, "This e-mail address is already registered.")
        if (password.length < 8) throw ApiError(422, "The password needs at least 8 characters.")
        val account = Account(email, password).apply { activationCode = (100000 + (email + password).hashCode().mod(900000)).toString() }
        state.accounts[email] = account
        state.outbox += Mail(email, "Confirmation code", "droom://activate?code=${account.activationCode}")
        return Reply.ok()
    }

    private fun contract(request: Request): Contract {
        val contract = state.contracts[request.field("contract_number")]
        if (contract == null || contract.phone != request.field("phone_number")) {
            throw ApiError(422, "The contract number or the phone number is wrong.")
        }
        return contract
    }

    private fun userCheck(request: Request): Reply {
        val contract = contract(request)
        if (state.accounts.values.any { it.contract == contract }) throw ApiError(422, "This contract already has an account.")
        return Reply.ok()
    }

    private fun activate(request: Request): Reply {
        val contract = contract(request)
        val code = request.field("authentication_code")
        // From the mail's link the app knows only the code, which then names the account.
        val account = if (request.field("email").isEmpty()) {
            state.accounts.values.firstOrNull { !it.activated && it.activationCode == code }
        } else {
            state.accounts[request.field("email")]?.takeIf { it.password == request.field("password") }
        } ?: throw ApiError(422, "The confirmation code is wrong.")
        if (account.activationCode != code) throw ApiError(422, "The confirmation code is wrong.")
        account.activated = true
        account.contract = contract
        return Reply.ok(mapOf("access_token" to newToken(account)))
    }

    private fun resetPassword(request: Request): Reply {
        val account = state.accounts[request.field("email")] ?: throw ApiError(404, "No account uses this e-mail address.")
        account.password = "reset-" + UUID.randomUUID().toString().take(8)
        state.outbox += Mail(account.email, "Password reset", "droom://login?username=${account.email}&password=${account.password}")
        return Reply.ok()
    }

    private fun newToken(account: Account) = UUID.randomUUID().toString().also { state.tokens[it] = account.email }

    private fun room(account: Account, name: String) = mapOf(
        "room_name" to name,
        "devices" to account.appliances.filter { it.room == name }.map {
            mapOf("device_id" to it.deviceId, "label" to it.label, "home_electronic_id" to it.id, "type" to it.type, "sequence_number" to it.sequenceNumber)
        })

    private fun homeElectronics(account: Account) = mapOf(
        "user_id" to account.userId,
        "contract_number" to account.contract?.number,
        "rooms" to account.remotes.keys.map { room(account, it) })

    private fun registerAppliance(request: Request, account: Account): Reply {
        val room = request.field("room_name")
        val type = request.field("type")
        val sequence = request.field("sequence_number").toInt()
        if (room !in account.remotes) throw ApiError(422, "$room has no Wi-Fi remote.")
        account.appliances.removeAll { it.room == room && it.type == type && it.sequenceNumber == sequence }
        account.appliances += Appliance(state.newId(), request.field("device_id"), label(type, request.field("device_id")), type, room, sequence)
        return Reply.ok(homeElectronics(account))
    }

    private fun label(type: String, deviceId: String) =
        state.makers[type].orEmpty().flatMap { it.second }.firstOrNull { it.first == deviceId }?.second ?: deviceId

    private fun testSignal(request: Request, account: Account): Reply {
        val mac = request.field("mac_address")
        if (mac.isEmpty() || mac !in account.remotes.values) throw ApiError(422, "The Wi-Fi remote is not registered.")
        state.testSignals += request.field("device_id") to mac
        return Reply.ok()
    }

    private fun command(request: Request, account: Account): Reply {
        val id = request.field("home_electronic_id").toInt()
        val appliance = account.appliances.firstOrNull { it.id == id } ?: throw ApiError(404, "No appliance $id.")
        val code = request.field("code")
        state.commands += Command(code, id, request.field("heatstroke"))
        state.latestCodes[id] = code
        if (appliance.type == "aircon") state.aircon = if (code == "stop") "off" else "on"
        return Reply.ok()
    }

    private fun timer(account: Account, id: Int): Reply {
        val timer = account.timers[id] ?: return Reply.ok(emptyMap<String, Any>())
        return Reply.ok(mapOf("timer_id" to timer.id, "on" to timer.on, "off" to timer.off, "at_home" to timer.atHome))
    }

    private fun setTimer(request: Request, account: Account): Reply {
        val applianceId = request.field("home_electronic_id").toInt()
        if (account.appliances.none { it.id == applianceId }) throw ApiError(404, "No appliance $applianceId.")
        val timer = account.timers.getOrPut(applianceId) { Timer(state.newId(), null, null, null) }
        timer.on = request.form["on"]
        timer.off = request.form["off"]
        timer.atHome = request.form["at_home"]
        return Reply.ok()
    }

    private fun notice(notice: Notice) = mapOf(
        "id" to notice.id, "read" to notice.read, "title" to notice.title, "body" to notice.body,
        "notified_at" to notice.notifiedAt, "url" to notice.url, "type" to notice.type, "button_type" to notice.buttonType,
        "home_electronic_id" to notice.homeElectronicId, "code" to notice.code, "app" to notice.app,
        "from" to notice.from, "to" to notice.to,
        "reasons" to notice.reasons.map { mapOf("title" to it.first, "params" to it.second) })

    private fun notificationById(request: Request, account: Account, id: Int): Reply {
        val notice = account.notices.firstOrNull { it.id == id } ?: throw ApiError(404, "No notification $id.")
        return when (request.method) {
            "GET" -> Reply.ok(notice(notice))
            "PATCH" -> Reply.ok().also { notice.read = true }
            else -> throw ApiError(404, "No such endpoint")
        }
    }

    private fun scenario(request: Request, account: Account, code: String): Reply {
        val key = code to request.field("room_name")
        return when (request.method) {
            "GET" -> Reply.ok(account.scenarios[key].orEmpty().map { mapOf("name" to it.key, "status" to it.value) })
            "PUT" -> Reply.ok().also { account.scenarios[key] = linkedMapOf("aircon" to request.field("aircon"), "light" to request.field("light")) }
            else -> throw ApiError(404, "No such endpoint")
        }
    }

    private fun registerRemote(request: Request, account: Account): Reply {
        val room = request.field("room_name")
        if (room !in account.contract?.rooms.orEmpty()) throw ApiError(422, "$room is not a room of this contract.")
        account.remotes[room] = request.field("mac_address")
        return Reply.ok()
    }

    private fun electrics(request: Request, account: Account): Reply {
        val format = DateTimeFormatter.BASIC_ISO_DATE
        val from = LocalDate.parse(request.field("from"), format)
        val to = LocalDate.parse(request.field("to"), format)
        val days = account.electrics.filterKeys { !it.isBefore(from) && !it.isAfter(to) }
        val entries = if (request.field("type") == "month") {
            days.entries.groupBy { it.key.toString().take(7) }.map { (month, values) -> electric(month, values.sumOf { it.value.toDouble() }.toFloat(), account) }
        } else {
            days.map { electric(it.key.toString(), it.value, account) }
        }
        return Reply.ok(mapOf("threshold" to account.threshold, "electrics" to entries,
            "title" to if (entries.isEmpty()) "" else "Electricity use", "message" to if (entries.isEmpty()) "" else "${entries.size} entries"))
    }

    /** The month's forecast is its use so far spread over the whole month. */
    private fun electric(date: String, value: Float, account: Account): Map<String, Any> {
        val month = LocalDate.parse(date.take(7) + "-01")
        val used = account.electrics.filterKeys { it.year == month.year && it.month == month.month }.values.sum()
        val days = account.electrics.keys.count { it.year == month.year && it.month == month.month }.coerceAtLeast(1)
        return mapOf("date" to date, "integrated_value" to value, "end_of_month_forecast_value" to used / days * month.lengthOfMonth())
    }

    private fun firmware(request: Request, account: Account, file: Pair<String, ByteArray>?): Reply {
        if (request.field("room_name") !in account.remotes) throw ApiError(404, "${request.field("room_name")} has no Wi-Fi remote.")
        file ?: return Reply.ok()
        return Reply(200, file.second, "application/octet-stream", mapOf("Content-Disposition" to "inline; filename=\"${file.first}\""))
    }
}
