/*
 * Suspends to return getAuthUrl's result from an AuthUrl built on the stored base URL.
 */
package com.deque.mobile.devtools.utils

import com.deque.networking.models.auth.AuthUrl

internal class AuthUrlLambda(
    private val baseUrl: String,
) {
    suspend fun invoke(): Any? {
        return AuthUrl(baseUrl).getAuthUrl()
    }
}
