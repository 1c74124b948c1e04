/*
 * Replacement for the consent backend at ApiConfig.endpointUrl, on the JDK's HttpServer. It checks
 * each token's HMAC signature and expiry with its key, works out the region from the request and
 * applies the rules of stubs/rules.json, keeps answers and forget requests per user in memory.
 * Standalone: main(port, tokenKey).
 */
package com.velsavio.baconserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import org.json.JSONObject

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BaconServer(
    private val tokenKey: String,
    port: Int = 0,
    private val rules: JSONObject = JSONObject(File("stubs/rules.json").readText()),
) {
    private class ForgetRequest(val type: String, val platform: String?, val ageRange: String?, val deadline: Long)

    private val answers = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val forgetRequests = ConcurrentHashMap<String, ForgetRequest>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port get() = server.address.port
    val endpointUrl get() = "http://127.0.0.1:$port/v1"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val user = verifiedUser(exchange.requestHeaders.getFirst("Authorization"))
            ?: return reply(exchange, 401, JSONObject().put("error", "invalid token"))
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val location = query["country"] ?: exchange.requestHeaders.getFirst("X-Viewer-Country")
            ?: query["debugGeography"]?.let { rules.getJSONObject("debugGeography").optString(it) } ?: ""
        val region = region(location)
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            path.endsWith("/consents") && method == "GET" -> reply(exchange, 200, consents(user, region, location))
            path.endsWith("/consents") && method == "POST" -> {
                val answer = if (body!!.getBoolean("answer")) "GRANTED" else "DENIED"
                answers.getOrPut(user) { ConcurrentHashMap() }[body.getString("type")] = answer
                reply(exchange, 200, consents(user, region, location))
            }
            path.endsWith("/feature-restrictions") -> reply(
                exchange, 200, JSONObject().put("region", region.getString("name"))
                    .put("ttlEpochDays", rules.getLong("ttlEpochDays"))
                    .put("restrictions", region.getJSONArray("restrictions"))
            )
            path.endsWith("/forget") -> forget(exchange, user, method, body, query["platform"])
            else -> reply(exchange, 404, JSONObject().put("error", "no such endpoint"))
        }
    }

    private fun forget(exchange: HttpExchange, user: String, method: String, body: JSONObject?, platform: String?) {
        val now = System.currentTimeMillis() / 1000
        val request = forgetRequests[user]
        when (method) {
            "POST" -> if (request != null) {
                reply(exchange, 200, JSONObject().put("result", "ALREADY_SCHEDULED"))
            } else {
                val type = body!!.getString("deletionType")
                forgetRequests[user] = ForgetRequest(type, platform, body.optString("ageRange").ifEmpty { null }, now + 30 * 86_400L)
                reply(exchange, 200, JSONObject().put("result", "NEW_REQUEST"))
            }
            "GET" -> if (request == null) {
                reply(exchange, 404, JSONObject().put("error", "nothing scheduled"))
            } else {
                reply(
                    exchange, 200, JSONObject().put("state", if (now < request.deadline) "PENDING" else "COMPLETED")
                        .put("deadlineEpochSeconds", request.deadline).put("deletionType", request.type)
                        .putOpt("ageRange", request.ageRange).putOpt("platform", request.platform)
                )
            }
            "DELETE" -> when {
                request == null -> reply(exchange, 404, JSONObject().put("error", "nothing scheduled"))
                now >= request.deadline -> reply(exchange, 409, JSONObject().put("error", "deletion already completed"))
                else -> {
                    forgetRequests.remove(user)
                    reply(exchange, 200, JSONObject())
                }
            }
            else -> reply(exchange, 405, JSONObject().put("error", "method not allowed"))
        }
    }

    /**
     * The region whose countries hold the location (e.g. "DE", "US-CA"), else the last, default one.
     */
    private fun region(location: String): JSONObject {
        val regions = rules.getJSONArray("regions")
        val all = List(regions.length()) { regions.getJSONObject(it) }
        return all.firstOrNull { region ->
            val countries = region.getJSONArray("countries")
            (0 until countries.length()).any { countries.getString(it).equals(location, ignoreCase = true) }
        } ?: all.last()
    }

    private fun consents(user: String, region: JSONObject, location: String): JSONObject {
        val stored = answers[user].orEmpty()
        val consents = JSONObject()
        for (type in listOf("TargetedAds", "PrivacyPolicy")) {
            consents.put(type, JSONObject(region.getJSONObject(type).toString()).put("userConsent", stored[type] ?: "UNKNOWN"))
        }
        val result = JSONObject().put("region", region.getString("name"))
            .put("ttlEpochDays", rules.getLong("ttlEpochDays")).put("consents", consents)
        // Limited Data Use holds in a regulated US state until targeted ads are granted.
        if (region.optBoolean("ldu") && stored["TargetedAds"] != "GRANTED") {
            result.put(
                "facebookLDUData", JSONObject().put("countryCode", location.substringBefore("-"))
                    .put("subdivisionCode", location.substringAfter("-", ""))
            )
        }
        return result
    }

    /**
     * The token's user (sub) when its signature matches the key and it has not expired.
     */
    private fun verifiedUser(authorization: String?): String? {
        val parts = authorization?.removePrefix("Bearer ")?.split(".")?.takeIf { it.size == 3 } ?: return null
        return try {
            val decoder = Base64.getUrlDecoder()
            val header = JSONObject(String(decoder.decode(parts[0])))
            val macName = mapOf("HS256" to "HmacSHA256", "HS384" to "HmacSHA384", "HS512" to "HmacSHA512")[header.getString("alg")]
                ?: return null
            val mac = Mac.getInstance(macName).apply { init(SecretKeySpec(tokenKey.toByteArray(), macName)) }
            val expected = mac.doFinal("${parts[0]}.${parts[1]}".toByteArray())
            if (!MessageDigest.isEqual(expected, decoder.decode(parts[2]))) return null
            val payload = JSONObject(String(decoder.decode(parts[1])))
            payload.getString("sub").takeIf { payload.getLong("exp") > System.currentTimeMillis() / 1000 }
        } catch (e: Exception) {
            null
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = BaconServer(tokenKey = args.getOrElse(1) { "dev-key" }, port = args.getOrElse(0) { "8080" }.toInt()).start()
    println("Replacement server at ${server.endpointUrl} (Ctrl+C stops it)")
}
