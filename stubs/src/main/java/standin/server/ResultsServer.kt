// Stand-in for the remote results services (mobile dashboard and Axe Developer Hub), which cannot
// be had here: a small in-memory HTTP server on 127.0.0.1 with a free port, for tests and the
// example. The API keys and access tokens it accepts are its settings.
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ResultsServer(accounts: List<Account>, private val accessTokens: Set<String> = emptySet()) : AutoCloseable {

    class Account(
        val apiKey: String,
        val userId: String,
        val email: String,
        val organization: String?,
        val enterpriseId: String,
        val projects: Set<String>,
        val usageServiceEnabled: Boolean = false,
    )

    /** The accounts whose keys are accepted; removing one revokes its key. */
    val accounts = java.util.concurrent.CopyOnWriteArrayList(accounts)
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Results posted to the dashboard, by result id, as JSON. */
    val dashboardResults = ConcurrentHashMap<String, String>()
    private val scanIds = ConcurrentHashMap<String, String>()

    /** Results uploaded to Axe Developer Hub, by project, as JSON. */
    val projectResults = ConcurrentHashMap<String, MutableList<String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, mapOf("error" to e.toString()))
            }
        }
    }

    fun start(): ResultsServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun reply(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = (if (body is String) body else gson.toJson(body)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun userInfo(a: Account) = mapOf("userId" to a.userId, "email" to a.email, "usageServiceOrg" to a.organization, "termsAccepted" to true)

    private fun handle(exchange: HttpExchange) {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = accounts.firstOrNull { it.apiKey == bearer }
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val route = exchange.requestMethod + " " + path.joinToString("/")
        if (route == "POST auth/v1/token") {
            return reply(exchange, if (bearer in accessTokens) 200 else 401, mapOf("accepted" to (bearer in accessTokens)))
        }
        if (account == null) return reply(exchange, 401, mapOf("error" to "Unknown API key"))
        when {
            route == "GET api/v1/keys/check" || route == "GET api/v1/user" -> reply(exchange, 200, userInfo(account))
            route.matches(Regex("GET api/v1/projects/[^/]+/session")) ->
                if (path[3] in account.projects) reply(exchange, 200, mapOf("sessionId" to "session-${path[3]}-${UUID.randomUUID()}"))
                else reply(exchange, 403, mapOf("error" to "No such project"))
            route == "POST api/v1/results" -> {
                JsonParser.parseString(body).asJsonObject
                val resultId = UUID.randomUUID().toString()
                val scanId = UUID.randomUUID().toString()
                dashboardResults[resultId] = body
                scanIds[scanId] = resultId
                reply(exchange, 200, key(account, resultId, scanId))
            }
            route.matches(Regex("GET api/v1/results/[^/]+")) -> dashboardResults[path[3]]?.let {
                reply(exchange, 200, "{\"axeResult\":$it,\"axeDevToolsResultKey\":${gson.toJson(key(account, path[3], null))}}")
            } ?: reply(exchange, 404, mapOf("error" to "No such result"))
            route.matches(Regex("DELETE api/v1/results/[^/]+")) ->
                if (dashboardResults.remove(path[3]) != null) reply(exchange, 200, mapOf("deleted" to path[3]))
                else reply(exchange, 404, mapOf("error" to "No such result"))
            route.matches(Regex("GET api/v1/scans/[^/]+")) ->
                scanIds[path[3]]?.let { dashboardResults[it] }?.let { reply(exchange, 200, it) }
                    ?: reply(exchange, 404, mapOf("error" to "No such scan"))
            route == "GET hub/v1/keys/check" -> {
                val project = query["projectId"].orEmpty()
                if (project.isNotEmpty() && project !in account.projects) return reply(exchange, 403, mapOf("error" to "No such project"))
                reply(exchange, 200, mapOf("userId" to account.userId, "userEmail" to account.email,
                    "orgName" to account.organization, "enterpriseId" to account.enterpriseId))
            }
            route == "GET hub/v1/enterprises/${account.enterpriseId}/settings" -> reply(exchange, 200, mapOf(
                "isUsageServiceEnabled" to account.usageServiceEnabled,
                "usageServiceUrl" to "$url/usage", "usageServiceOrganization" to account.organization))
            route.matches(Regex("POST hub/v1/projects/[^/]+/results")) -> {
                if (path[3] !in account.projects) return reply(exchange, 403, mapOf("error" to "No such project"))
                val results = JsonParser.parseString(body).asJsonArray.map { it.toString() }
                projectResults.getOrPut(path[3]) { java.util.Collections.synchronizedList(ArrayList()) }.addAll(results)
                reply(exchange, 200, mapOf("accepted" to results.size))
            }
            else -> reply(exchange, 404, mapOf("error" to "No route $route"))
        }
    }

    private fun key(account: Account, resultId: String, scanId: String?) = mapOf(
        "v2_scanId" to scanId, "userId" to account.userId, "packageName" to null, "resultId" to resultId, "uuid" to resultId)
}
