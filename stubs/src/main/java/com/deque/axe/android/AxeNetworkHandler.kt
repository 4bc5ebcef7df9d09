// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.axe.android

import com.deque.networking.Http
import com.deque.networking.session.AuthSession

/** Client of Axe Developer Hub for one project. */
class AxeNetworkHandler(private val projectId: String) {
    private var apiKey: String? = null
    private var baseUrl: String? = null

    /** Signs in with the key for this project; a refused key leaves the user signed out. */
    fun authenticate(apiKey: String, baseUrl: String) {
        if (AuthSession.validateApiKey(apiKey, baseUrl, projectId)) {
            this.apiKey = apiKey
            this.baseUrl = baseUrl
        }
    }

    fun postResultsBundle(results: List<AxeResult>): Result<Unit> = runCatching {
        val key = checkNotNull(apiKey) { "Not signed in to Axe Developer Hub." }
        val response = Http.call("POST", "$baseUrl/hub/v1/projects/$projectId/results", key, Http.gson.toJson(results))
        check(response.ok) { "Axe Developer Hub refused the results (${response.code}): ${response.body}" }
    }
}
