package com.dranomex.messenger.calls

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * HTTP client for the chat server's REST routes. Every request carries the device's
 * authorization header.
 */
class BmCallsRest(
    private val context: Context,
    private val deviceId: String,
    private val appId: String
) {

    /**
     * POST a JSON body to [route] on the configured chat server. Returns the decoded JSON
     * object. Throws [RestException] on any failure.
     */
    @Throws(RestException::class)
    fun post(route: String, body: JSONObject): JSONObject {
        // restBase and route are joined as they are, so any separating slash must already be in
        // restBase.
        val url = BmCallsConfigStore.current(context)?.restBase?.let { it + route }
            ?: throw RestException("not configured")
        return request(url, "POST", body)
    }

    /**
     * POST to a route of the DranoMex namespace, found by putting `dranomex/v1/` in place
     * of the last `better-messages/v1` in the configured base.
     */
    @Throws(RestException::class)
    fun postDranoMex(route: String, body: JSONObject): JSONObject {
        val base = BmCallsConfigStore.current(context)?.restBase
            ?: throw RestException("not configured")
        // Everything from the last "better-messages/v1" on is dropped, so "x/better-messages/v1/"
        // becomes "x/dranomex/v1/" followed by route.
        val at = base.lastIndexOf("better-messages/v1")
        if (at < 0) throw RestException("not configured", forPerson = false)
        return request(base.substring(0, at) + "dranomex/v1/" + route, "POST", body)
    }

    /** GET from [route] with the given query parameters (values are not encoded here). */
    @Throws(RestException::class)
    fun get(route: String, query: Map<String, String>): JSONObject {
        val base = BmCallsConfigStore.current(context)?.restBase
            ?: throw RestException("not configured")
        // Keys and values go into the URL as given, so a value holding & or = changes the query.
        val qs = query.entries.joinToString("&") { "${it.key}=${it.value}" }
        val url = base + route + if (qs.isEmpty()) "" else "?$qs"
        return request(url, "GET", null)
    }

    // Every failure comes back as a RestException; one that comes from the connection
    // itself rather than from the server's answer is marked as not for the user.
    private fun request(url: String, method: String, body: JSONObject?): JSONObject {
        // A signing failure is thrown before any connection opens, and its forPerson stays true.
        val auth = try {
            BmCallsAuth.authorizationHeader(context, deviceId, appId)
        } catch (e: Exception) {
            throw RestException("could not sign the request: ${e.message}")
        }
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20_000
                readTimeout = 20_000
                // The same header under both names.
                setRequestProperty("Authorization", auth)
                setRequestProperty("X-BM-Authorization", auth)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null for an error status, which leaves text empty and the bare
            // status as the message.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val err = try { JSONObject(text) } catch (_: Exception) { null }
                val message = err?.optString("message").orEmpty()
                // The server's message is used only when the body gave both a code and a
                // message; otherwise the bare status goes out.
                val bodyCode = err?.optString("code").orEmpty()
                // Here status carries the HTTP code. A server message is meant for the user; the
                // bare status is not.
                throw if (bodyCode.isNotEmpty() && message.isNotEmpty()) RestException(message, code)
                else RestException("HTTP $code", code, forPerson = false)
            }
            if (text.isEmpty()) return JSONObject()
            // A body that is not a JSON object, such as a bare JSON string, comes back as
            // its text under "result".
            val data = try {
                JSONObject(text)
            } catch (_: Exception) {
                // Surrounding quotes are trimmed, so a body of "ok" with its quotes gives result
                // ok.
                return JSONObject().put("result", text.trim('"'))
            }
            // A 2xx answer whose result is not_allowed still fails, with status 0 and the errors
            // text meant for the user.
            if (data.optString("result") == "not_allowed") throw RestException(readableError(data))
            return data
        } catch (e: RestException) {
            // Rethrown unchanged, so the catch below does not rewrap it with forPerson false.
            throw e
        } catch (e: Exception) {
            throw RestException(e.message ?: "request failed", forPerson = false)
        } finally {
            conn?.disconnect()
        }
    }

    /** The `errors` array joined by newlines, or the `errors` field as text. */
    private fun readableError(data: JSONObject): String {
        val errors = data.optJSONArray("errors")
        return if (errors != null) {
            (0 until errors.length()).joinToString("\n") { errors.optString(it) }
        } else {
            data.optString("errors")
        }
    }

    class RestException(
        message: String,
        val status: Int = 0,
        /** Whether the message is meant to be shown to the user. */
        val forPerson: Boolean = true
    ) : Exception(message)
}
