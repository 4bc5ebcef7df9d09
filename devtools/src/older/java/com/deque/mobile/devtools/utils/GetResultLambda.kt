/*
 * Fetches one result by key through the owner's dashboard service and returns its value or null.
 */
package com.deque.mobile.devtools.utils

import com.deque.networking.AxeLogger
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey

internal class GetResultLambda(
    private val owner: UsageSetup,
    private val key: AxeDevToolsResultKey,
) {
    suspend fun invoke(): Any? {
        val result = owner.dashboardService.getResult(key)
        // A failure is logged as a network error and then becomes null, the same return as a
        // successful null value.
        result.onFailure { AxeLogger.networkError(it) }
        return result.getOrNull()
    }
}
