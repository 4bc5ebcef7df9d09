// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.URL

internal object Http {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    val prettyGson: Gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()

    class Response(val code: Int, val body: String) {
        val ok get() = code in 200..299
    }

    fun call(method: String, url: String, bearer: String?, body: String? = null): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5000
        connection.readTimeout = 15000
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Response(code, stream?.bufferedReader()?.use { it.readText() } ?: "").also { connection.disconnect() }
    }

    /** The body as [type], or IllegalStateException with the server's answer. */
    fun <T> read(response: Response, type: Class<T>): T {
        check(response.ok) { "The server answered ${response.code}: ${response.body}" }
        return gson.fromJson(response.body, type)
    }
}
