// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking.session

import com.deque.networking.AxeLogger
import com.deque.networking.Http
import java.net.URLEncoder

class ValidationResponse(val userId: String, val userEmail: String, val orgName: String?, val enterpriseId: String)

/** Who is signed in: an API key checked for a project, or an access token. */
object AuthSession {
    var sessionId: String? = null
    private var validation: ValidationResponse? = null
    private var apiKey: String? = null
    private var accessToken: String? = null
    private var baseUrl: String? = null
    private var projectId: String = ""

    fun isAuthenticated() = validation != null || accessToken != null

    fun getValidationResponse() = validation

    /** Checks the key for the project at the server; a refused key leaves no one signed in. */
    fun validateApiKey(apiKey: String, baseUrl: String, projectId: String): Boolean {
        validation = null
        val response = runCatching {
            Http.call("GET", "$baseUrl/hub/v1/keys/check?projectId=${URLEncoder.encode(projectId, "UTF-8")}", apiKey)
        }.onFailure { AxeLogger.logNetworkError(it) }.getOrNull() ?: return false
        if (!response.ok) {
            AxeLogger.warn("The API key was refused (${response.code}).")
            return false
        }
        validation = Http.gson.fromJson(response.body, ValidationResponse::class.java)
        this.apiKey = apiKey
        this.baseUrl = baseUrl
        this.projectId = projectId
        return true
    }

    /** Sign-in stand-in: the token is one the server was set to accept; no OAuth. */
    fun connectWithAccessToken(token: String, url: String) {
        accessToken = null
        val response = runCatching { Http.call("POST", "$url/auth/v1/token", token) }
            .onFailure { AxeLogger.logNetworkError(it) }.getOrNull()
        if (response?.ok == true) {
            accessToken = token
            baseUrl = url
        } else {
            AxeLogger.warn("The access token was refused.")
        }
    }

    /** Asks the server again; a credential it now refuses ends the session. */
    suspend fun revalidate() {
        val url = baseUrl ?: return
        val token = accessToken
        val key = apiKey
        if (token != null) {
            connectWithAccessToken(token, url)
        } else if (key != null && validation != null) {
            validateApiKey(key, url, projectId)
        }
    }

    fun disconnect() {
        validation = null
        apiKey = null
        accessToken = null
        baseUrl = null
        sessionId = null
    }
}
