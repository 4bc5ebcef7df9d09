/*
 * Forwards session revalidation to AuthSession.revalidate and returns its result.
 */
package com.deque.mobile.devtools.internal

import com.deque.networking.session.AuthSession

internal class AuthRevalidator {
    suspend fun revalidate() = AuthSession.revalidate()
}
