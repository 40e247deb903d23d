// Stand-in for the VPN service's HTTP API that api/VpnApiClient calls, which cannot be had here: a
// small server on loopback that keeps its operator's accounts (read from a properties file, see
// accounts.properties beside it) and all its state in memory. Not the real service.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.UUID
import org.json.JSONObject

class ApiStandIn(accounts: Properties, private val config: String) {
    private class Access(val displayName: String, val state: String, val expiresAt: Instant) {
        fun accessState(): String = if (expiresAt.isBefore(Instant.now())) "expired" else state
    }

    private class Device(val deviceId: String, val deviceName: String, val platform: String, val source: String, val access: Access)

    private class Promo(val displayName: String, val devices: Int, val days: Long, val validUntil: Instant) {
        val redeemedBy = mutableSetOf<String>()
    }

    private class AccessRequest(val secret: String, val body: JSONObject, val expiresAt: Instant) {
        var status = "pending"
        var access: Access? = null

        fun currentStatus(): String =
            if (status == "pending" && expiresAt.isBefore(Instant.now())) "expired" else status
    }

    /** One-time keys not used yet; a key leaves the map when it is used. */
    private val keys = mutableMapOf<String, Access>()
    private val promos = mutableMapOf<String, Promo>()
    private val devices = mutableMapOf<String, Device>()
    private val requests = mutableMapOf<String, AccessRequest>()
    private val requestDays = accounts.getProperty("request.days", "30").toLong()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    init {
        for (name in accounts.stringPropertyNames()) {
            val parts = name.split('.')
            if (parts.size != 3 || parts[2] != "name") continue
            val prefix = "${parts[0]}.${parts[1]}."
            val displayName = accounts.getProperty(name)
            when (parts[0]) {
                "key" -> keys[parts[1]] = Access(
                    displayName,
                    accounts.getProperty(prefix + "state"),
                    Instant.parse(accounts.getProperty(prefix + "expires"))
                )
                "promo" -> promos[parts[1]] = Promo(
                    displayName,
                    accounts.getProperty(prefix + "devices").toInt(),
                    accounts.getProperty(prefix + "days").toLong(),
                    Instant.parse(accounts.getProperty(prefix + "until"))
                )
            }
        }
    }

    /** Listens on loopback (port 0: any free one) and gives the base address to point the app at. */
    fun start(port: Int): String {
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        started.createContext("/") { handle(it) }
        started.start()
        server = started
        return "http://127.0.0.1:${started.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    /** The operator's answer to a pending access request; false when there is none by that id. */
    @Synchronized
    fun approve(requestId: String): Boolean {
        val request = requests[requestId]?.takeIf { it.currentStatus() == "pending" } ?: return false
        val body = request.body
        request.access = Access(
            body.optString("contactName").ifBlank { body.getString("deviceName") },
            "active",
            Instant.now().plus(Duration.ofDays(requestDays))
        )
        request.status = "approved"
        return true
    }

    @Synchronized
    fun reject(requestId: String): Boolean {
        val request = requests[requestId]?.takeIf { it.currentStatus() == "pending" } ?: return false
        request.status = "rejected"
        return true
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (code, body) = runCatching { route(exchange) }.getOrElse { 400 to message("Bad request: ${it.message}") }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.removePrefix("/api/client/").split('/')
        val post = exchange.requestMethod == "POST"
        val token = exchange.requestHeaders.getFirst("X-Device-Token")
        val secret = exchange.requestHeaders.getFirst("X-Access-Request-Secret")
        fun body() = JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })
        return when {
            post && path == listOf("activate") -> activate(body())
            post && path == listOf("promo", "redeem") -> redeem(body())
            !post && path == listOf("status") -> status(token)
            !post && path == listOf("config") -> config(token)
            post && path == listOf("access-requests") -> createRequest(body())
            path.size == 2 && path[0] == "access-requests" && !post -> requestStatus(path[1], secret)
            path.size == 3 && path[0] == "access-requests" && path[2] == "claim" && post -> claim(path[1], secret)
            else -> 404 to message("Not found.")
        }
    }

    private fun activate(body: JSONObject): Pair<Int, String> {
        val key = body.getString("activationKey")
        val access = keys[key] ?: return 401 to message("Unknown or used key.")
        if (access.accessState() != "active") return 403 to message("Access is ${access.accessState()}.")
        keys.remove(key)
        return 200 to register(body, "key:$key", access)
    }

    private fun redeem(body: JSONObject): Pair<Int, String> {
        val code = body.getString("promoCode")
        val deviceId = body.getString("deviceId")
        val promo = promos[code]
            ?.takeIf { it.validUntil.isAfter(Instant.now()) }
            ?.takeIf { deviceId in it.redeemedBy || it.redeemedBy.size < it.devices }
            ?: return 401 to message("Unknown, expired or used-up code.")
        if (devices.values.any { it.deviceId == deviceId && it.source != "promo:$code" && it.access.accessState() == "active" }) {
            return 403 to message("The device holds another active access.")
        }
        promo.redeemedBy += deviceId
        val access = Access(promo.displayName, "active", Instant.now().plus(Duration.ofDays(promo.days)))
        return 200 to register(body, "promo:$code", access)
    }

    private fun status(token: String?): Pair<Int, String> {
        val device = devices[token] ?: return 401 to message("Unknown device token.")
        return 200 to JSONObject()
            .put("displayName", device.access.displayName)
            .put("accessState", device.access.accessState())
            .put("expiresAtUtc", device.access.expiresAt.toString())
            .put("deviceName", device.deviceName)
            .put("platform", device.platform)
            .toString()
    }

    private fun config(token: String?): Pair<Int, String> {
        val device = devices[token] ?: return 401 to message("Unknown device token.")
        if (device.access.accessState() != "active") return 403 to message("Access is ${device.access.accessState()}.")
        return 200 to config
    }

    private fun createRequest(body: JSONObject): Pair<Int, String> {
        val requestId = UUID.randomUUID().toString()
        val request = AccessRequest(secret(), body, Instant.now().plus(Duration.ofDays(1)))
        requests[requestId] = request
        println("Access request $requestId from ${body.getString("deviceName")} (${body.optString("contactName")})")
        return 200 to JSONObject()
            .put("requestId", requestId)
            .put("requestSecret", request.secret)
            .put("status", request.status)
            .put("expiresAtUtc", request.expiresAt.toString())
            .toString()
    }

    private fun requestStatus(requestId: String, secret: String?): Pair<Int, String> {
        val request = requests[requestId]?.takeIf { it.secret == secret }
            ?: return 401 to message("Unknown request.")
        val json = JSONObject()
            .put("requestId", requestId)
            .put("status", request.currentStatus())
            .put("platform", request.body.optString("platform", "android"))
            .put("expiresAtUtc", request.expiresAt.toString())
            .put("accessExpiresAtUtc", request.access?.expiresAt?.toString() ?: JSONObject.NULL)
            .put("displayName", request.access?.displayName ?: JSONObject.NULL)
        return 200 to json.toString()
    }

    private fun claim(requestId: String, secret: String?): Pair<Int, String> {
        val request = requests[requestId]?.takeIf { it.secret == secret }
            ?: return 401 to message("Unknown request.")
        return when (request.currentStatus()) {
            "pending" -> 202 to ""
            "approved" -> {
                request.status = "claimed"
                200 to register(request.body, "request:$requestId", request.access!!)
            }
            else -> 403 to message("The request is ${request.currentStatus()}.")
        }
    }

    /** A new device token bound to the access; the answer is the activation that the app saves. */
    private fun register(body: JSONObject, source: String, access: Access): String {
        val token = secret()
        val platform = body.optString("platform", "android")
        devices[token] = Device(body.getString("deviceId"), body.getString("deviceName"), platform, source, access)
        return JSONObject()
            .put("deviceToken", token)
            .put("displayName", access.displayName)
            .put("accessState", access.accessState())
            .put("expiresAtUtc", access.expiresAt.toString())
            .put("platform", platform)
            .toString()
    }

    private fun secret(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun message(text: String): String = JSONObject().put("message", text).toString()

    companion object {
        /** Reads the accounts file; its `config` entry names the config file, beside it. */
        fun load(accountsFile: File): ApiStandIn {
            val accounts = Properties().apply { accountsFile.reader(Charsets.UTF_8).use { load(it) } }
            return ApiStandIn(accounts, File(accountsFile.parentFile, accounts.getProperty("config")).readText())
        }

        /** Arguments: port (0 = any free one) and the accounts file. Commands on standard input:
         *  `approve <requestId>` and `reject <requestId>`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = load(File(args[1]))
            println("API stand-in listening on ${standIn.start(args[0].toInt())}")
            generateSequence(::readLine).forEach { line ->
                val (command, requestId) = line.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1).orEmpty() }
                val done = when (command) {
                    "approve" -> standIn.approve(requestId)
                    "reject" -> standIn.reject(requestId)
                    else -> null
                }
                println(
                    when (done) {
                        null -> "Commands: approve <requestId>, reject <requestId>"
                        true -> "$command: $requestId"
                        false -> "No pending request $requestId"
                    }
                )
            }
        }
    }
}
