package com.deque.mobile.devtools.utils

import com.deque.networking.models.auth.SessionIdResponse

internal class SessionIdLambda(
    private val owner: UsageSetup,
    private val token: String,
) {
    /**
     * retrieves the session id and stores it on the owner, clearing it on failure
     * @return a SessionIdResponse result with the session id
     */
    suspend fun invoke(): Result<SessionIdResponse> {
        val getSessionId = owner.dashboardService.getSessionId(token)
        // A success replaces any earlier session id on the owner.
        if (getSessionId.isSuccess) {
            owner.sessionId = getSessionId.getOrThrow().sessionId
        }
        // Clearing on failure means the owner keeps no id from an earlier session.
        getSessionId.onFailure {
            owner.sessionId = null
        }
        return getSessionId
    }
}
