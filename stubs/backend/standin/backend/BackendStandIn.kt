/*
 * Stand-in for the app's back end (HouseRentApi and the firmware download), a server that commands
 * other machines and so is not rebuilt: a small HTTP server on 127.0.0.1 that serves every endpoint
 * the app calls from the state it keeps and changes as requests arrive (accounts, tokens, rooms,
 * appliances, makers, commands, timers, scenarios, notifications, electrics, versions, FCM tokens,
 * home coordinates, firmware files). Mails it "sends" (confirmation codes, password resets) land
 * in [State.outbox]. Start it with main (port as the first argument, 8800 by default) or
 * [BackendStandIn.start]; the app's setting droom.backend.url points at [url].
 */
package standin.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class BackendStandIn(private val port: Int = 0) {

    val state = State.seeded()

    private var server: HttpServer? = null

    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): BackendStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange ->
                try {
                    serve(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val request = Request(
            exchange.requestMethod,
            exchange.requestURI.path.trimEnd('/'),
            parseForm(exchange.requestURI.rawQuery),
            parseForm(String(exchange.requestBody.readBytes())),
            exchange.requestHeaders.getFirst("token")
        )
        val reply = try {
            state.failing[request.path]?.let { throw ApiError(it, "The server is down.") }
            synchronized(state) { Routes(state).handle(request) }
        } catch (e: ApiError) {
            Reply.json(e.code, mapOf("message" to e.message))
        }
        state.requests.add("${request.method} ${exchange.requestURI.path.trimEnd('/')}" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val body = reply.body
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = BackendStandIn(args.firstOrNull()?.toInt() ?: 8800).start()
            println("Back-end stand-in on ${backend.url}")
            Thread.currentThread().join()
        }
    }
}

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val token: String?
) {
    fun field(name: String): String = form[name] ?: query[name] ?: throw ApiError(400, "$name is required")
}

class Reply(val code: Int, val body: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap()) {
    companion object {
        private val gson = Gson()
        fun json(code: Int, value: Any?) =
            Reply(code, if (value == null) ByteArray(0) else gson.toJson(value).toByteArray(), "application/json")
        fun ok(value: Any? = null) = json(200, value)
    }
}

class ApiError(val code: Int, override val message: String) : Exception(message)
