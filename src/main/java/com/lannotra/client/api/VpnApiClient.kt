/*
 * Wraps a JSON-over-HTTP service in suspend calls that run on the IO dispatcher. Each call gets a
 * configured connection from openConnection, writes a JSON body for POSTs, and reads the reply
 * through readRawResponse, with readTextResponse and readJsonResponse layered on top, so any
 * non-2xx status becomes a VpnApiException. Replies are mapped field by field into response
 * objects, and a missing required field makes org.json throw. Device calls authenticate with the
 * deviceToken that activation returns, while the access-request calls authenticate with the
 * requestId and requestSecret that createAccessRequest returns.
 */
package com.lannotra.client.api

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps no state besides baseUrl, and each call opens its own connection.
 */
class VpnApiClient(
    private val baseUrl: String = "https://api.service.example"
) {
    suspend fun activate(request: ActivateRequest): ActivateResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/activate", "POST").apply {
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }

        val body = JSONObject()
            .put("activationKey", request.activationKey)
            .put("deviceId", request.deviceId)
            .put("deviceName", request.deviceName)
            .put("platform", request.platform)
            .put("deviceModel", request.deviceModel)
            .put("appVersion", request.appVersion)
            .toString()

        // The body must be written before readRawResponse reads responseCode, because that read
        // sends the request and the output stream can no longer be used after it.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        val json = readJsonResponse(connection)
        parseActivateResponse(json)
    }

    suspend fun redeemPromoCode(request: RedeemPromoCodeRequest): ActivateResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/promo/redeem", "POST").apply {
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }

        val body = JSONObject()
            .put("promoCode", request.promoCode)
            .put("deviceId", request.deviceId)
            .put("deviceName", request.deviceName)
            .put("platform", request.platform)
            .put("deviceModel", request.deviceModel)
            .put("appVersion", request.appVersion)
            .put("contactName", request.contactName)
            .toString()

        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        val json = readJsonResponse(connection)
        parseActivateResponse(json)
    }

    suspend fun status(deviceToken: String): StatusResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/status", "GET").apply {
            setRequestProperty("X-Device-Token", deviceToken)
        }

        val json = readJsonResponse(connection)
        // isNull is true for both an absent key and a JSON null, so either case yields "Android",
        // while a present empty string stays "".
        StatusResponse(
            displayName = json.getString("displayName"),
            accessState = json.getString("accessState"),
            expiresAtUtc = json.getString("expiresAtUtc"),
            deviceName = json.getString("deviceName"),
            platform = json.optString("platform").takeUnless { json.isNull("platform") } ?: "Android")
    }

    /**
     * Returns the body as raw text without parsing it as JSON.
     */
    suspend fun config(deviceToken: String): String = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/config", "GET").apply {
            setRequestProperty("X-Device-Token", deviceToken)
        }

        readTextResponse(connection)
    }

    suspend fun createAccessRequest(request: CreateAccessRequestRequest): CreateAccessRequestResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/access-requests", "POST").apply {
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }

        val body = JSONObject()
            .put("deviceId", request.deviceId)
            .put("deviceName", request.deviceName)
            .put("platform", request.platform)
            .put("deviceModel", request.deviceModel)
            .put("appVersion", request.appVersion)
            .put("contactName", request.contactName)
            .toString()

        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        val json = readJsonResponse(connection)
        CreateAccessRequestResponse(
            requestId = json.getString("requestId"),
            requestSecret = json.getString("requestSecret"),
            status = json.getString("status"),
            expiresAtUtc = json.getString("expiresAtUtc"))
    }

    /**
     * The three optional fields come out null when absent, JSON null or blank. The isNull check
     * keeps a JSON null from passing as text.
     */
    suspend fun accessRequestStatus(requestId: String, requestSecret: String): AccessRequestStatusResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/access-requests/$requestId", "GET").apply {
            setRequestProperty("X-Access-Request-Secret", requestSecret)
        }

        val json = readJsonResponse(connection)
        AccessRequestStatusResponse(
            requestId = json.getString("requestId"),
            status = json.getString("status"),
            platform = json.getString("platform"),
            expiresAtUtc = json.getString("expiresAtUtc"),
            accessExpiresAtUtc = json.optString("accessExpiresAtUtc").takeIf { it.isNotBlank() && !json.isNull("accessExpiresAtUtc") },
            displayName = json.optString("displayName").takeIf { it.isNotBlank() && !json.isNull("displayName") },
            message = json.optString("message").takeIf { it.isNotBlank() && !json.isNull("message") })
    }

    suspend fun claimAccessRequest(requestId: String, requestSecret: String): ActivateResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/api/client/access-requests/$requestId/claim", "POST").apply {
            setRequestProperty("X-Access-Request-Secret", requestSecret)
        }

        // Uses readRawResponse directly because 202 lies inside 200..299 and readTextResponse
        // would accept it.
        val (statusCode, body) = readRawResponse(connection)
        // 202 means the request has not been approved yet
        if (statusCode !in 200..299 || statusCode == 202) {
            throw VpnApiException(statusCode, body)
        }

        // A 2xx reply with an empty body makes this constructor throw a JSONException rather than
        // a VpnApiException.
        parseActivateResponse(JSONObject(body))
    }

    private fun openConnection(path: String, method: String): HttpURLConnection {
        val normalizedBaseUrl = baseUrl.trimEnd('/')
        val connection = URL("$normalizedBaseUrl$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Both timeouts are in milliseconds, 10 s to connect and 20 s between reads, and exceeding
        // either throws a SocketTimeoutException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        return connection
    }

    private fun readJsonResponse(connection: HttpURLConnection): JSONObject {
        val body = readTextResponse(connection)
        return JSONObject(body)
    }

    private fun readTextResponse(connection: HttpURLConnection): String {
        val (statusCode, body) = readRawResponse(connection)
        if (statusCode !in 200..299) {
            throw VpnApiException(statusCode, body)
        }

        return body
    }

    private fun readRawResponse(connection: HttpURLConnection): Pair<Int, String> {
        val statusCode = connection.responseCode
        // Error replies are read from errorStream because inputStream throws for error status
        // codes, and errorStream can be null when the server sent no body.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        // A null stream gives an empty body, so callers always get a string.
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        return statusCode to body
    }

    /**
     * When the platform field is absent or null it defaults to "Android". Every other field is required.
     */
    private fun parseActivateResponse(json: JSONObject): ActivateResponse =
        ActivateResponse(
            deviceToken = json.getString("deviceToken"),
            displayName = json.getString("displayName"),
            accessState = json.getString("accessState"),
            expiresAtUtc = json.getString("expiresAtUtc"),
            platform = json.optString("platform").takeUnless { json.isNull("platform") } ?: "Android")
}
