package com.deque.mobile.devtools.productinterfaces.appium

/**
 * Builds the response payload for session-scoped requests that only need to
 * report success and a human-readable message.
 */
class AxeAppiumSessionResponse(private val message: String) {
    fun toMap(): Map<String, Any?> {
        // Always reports success; failures need a different payload.
        return mapOf(
            "success" to true,
            "message" to message,
        )
    }
}
