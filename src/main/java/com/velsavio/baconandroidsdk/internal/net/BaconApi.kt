/*
 * Sends one JSON request per call to the configured endpoint and wraps the reply in ApiResponse.
 * BaconApi builds the URL from the endpoint, the path and the encoded query map, adds the bearer
 * token and the extra headers, and writes the optional JSON body. It reads the body from the input
 * stream for statuses below 400 and from the error stream otherwise. ApiResponse then decides
 * success by the status range and turns any other status into a Failure for the listeners.
 */
package com.velsavio.baconandroidsdk.internal.net

import com.velsavio.baconandroidsdk.internal.log.Logger
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.config.ApiConfig

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The server's answer: a 2xx status with its JSON body, or the failure it stands for.
 */
internal class ApiResponse(val status: Int, val body: JSONObject) {
    val ok get() = status in 200..299

    /**
     * A 401 gives UNAUTHORIZED with its stock message. Any other status gives SERVER, with the
     * body's "error" text or, when that is absent, a text such as "HTTP 500".
     */
    fun failure(): Failure = when (status) {
        401 -> Failure.FailureType.UNAUTHORIZED.toFailure()
        else -> Failure.FailureType.SERVER.toFailure(body.optString("error", "HTTP $status"))
    }
}

/**
 * Blocking JSON client for ApiConfig.endpointUrl; call it off the main thread. Query holds the
 * country, debug geography and platform data, headers the debug network origin.
 */
internal class BaconApi(
    private val config: ApiConfig,
    private val token: String,
    private val query: Map<String, String>,
    private val headers: Map<String, String>,
) {
    /**
     * Throws IOException when the server can't be reached.
     */
    @Throws(IOException::class)
    fun call(method: String, path: String, body: JSONObject? = null): ApiResponse {
        // Only the values are URL-encoded; the keys go in as they stand. A value "a b" becomes
        // "a+b", and an empty map gives an empty string.
        val params = query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val url = URL(config.endpointUrl.trimEnd('/') + path + if (params.isEmpty()) "" else "?$params")
        Logger.log(this, "$method $url")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // A null setting means 10 seconds. The same value, for example 5 seconds giving 5000
            // ms, bounds both the connect and the read.
            val timeoutMs = (config.fetchTimeoutSeconds ?: 10) * 1000
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes the JSON text as UTF-8.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and blocks until the status line arrives, or
            // throws IOException.
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            // errorStream can be null, for example when the error response has no body; the text
            // is then empty.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            Logger.log(this, "$status $text")
            // A blank body becomes an empty JSONObject. A body that is not JSON makes the
            // JSONObject constructor throw JSONException, which is not an IOException.
            return ApiResponse(status, if (text.isBlank()) JSONObject() else JSONObject(text))
        } finally {
            // Runs on every exit from the try block, including exceptions, so the connection is
            // always released.
            connection.disconnect()
        }
    }
}
