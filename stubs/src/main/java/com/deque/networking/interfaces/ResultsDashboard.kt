// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking.interfaces

import com.deque.axe.android.AxeResult
import com.deque.networking.AxeLogger
import com.deque.networking.Http
import com.deque.networking.models.auth.ApiKey
import com.deque.networking.models.devtools.serializable.AxeDevToolsResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey

class UserInfo(val userId: String, val email: String, val usageServiceOrg: String?, val termsAccepted: Boolean)

private class SessionIdResponse(val sessionId: String?)

/** Client of the (legacy) mobile results dashboard. */
class ResultsDashboard {
    private var apiKey: String? = null
    private var serverUrl: String? = null
    private var authenticated = false

    /** True until the server says the user has not accepted the terms. */
    var isTermsAndConditionsAccepted: Boolean = true
        private set

    fun authorize(key: ApiKey, serverUrl: String) {
        apiKey = key.key
        this.serverUrl = serverUrl
        val info = runCatching { Http.read(get("/api/v1/keys/check"), UserInfo::class.java) }
            .onFailure { AxeLogger.logNetworkError(it) }.getOrNull()
        authenticated = info != null
        info?.let { isTermsAndConditionsAccepted = it.termsAccepted }
    }

    fun disconnect() {
        apiKey = null
        serverUrl = null
        authenticated = false
    }

    fun isAuthenticated() = authenticated

    private fun url(path: String) = checkNotNull(serverUrl) { "Not signed in to the dashboard." } + path
    private fun get(path: String) = Http.call("GET", url(path), apiKey)

    suspend fun getUserInfo(): Result<UserInfo> = runCatching { Http.read(get("/api/v1/user"), UserInfo::class.java) }

    suspend fun getSessionId(projectId: String): String? = runCatching {
        Http.read(get("/api/v1/projects/$projectId/session"), SessionIdResponse::class.java).sessionId
    }.onFailure { AxeLogger.networkError(it) }.getOrNull()

    suspend fun postResult(result: AxeResult): AxeDevToolsResultKey =
        Http.read(Http.call("POST", url("/api/v1/results"), apiKey, result.toJSON(false)), AxeDevToolsResultKey::class.java)

    suspend fun getResult(key: AxeDevToolsResultKey): Result<AxeDevToolsResult> = runCatching {
        Http.read(get("/api/v1/results/${key.resultId}"), AxeDevToolsResult::class.java)
    }

    suspend fun getResult(scanId: String): AxeResult? = runCatching {
        Http.read(get("/api/v1/scans/$scanId"), AxeResult::class.java)
    }.onFailure { AxeLogger.networkError(it) }.getOrNull()

    suspend fun deleteResult(key: AxeDevToolsResultKey): Result<Unit?> = runCatching {
        Http.read(Http.call("DELETE", url("/api/v1/results/${key.resultId}"), apiKey), Map::class.java)
        Unit
    }
}
