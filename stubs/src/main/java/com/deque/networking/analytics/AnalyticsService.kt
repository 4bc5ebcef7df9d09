// Plain stand-in for the analytics service (com.deque.networking.analytics): keeps and logs the
// events, and sends nothing.
package com.deque.networking.analytics

import com.deque.networking.AxeLogger

enum class AmplitudeEventType {
    LOGIN_API_KEY, LOGIN_DISCONNECT, LOGIN_IS_USER_AUTHENTICATED, RULE_CUSTOM, RULE_IGNORE,
    RULE_IGNORE_VIEW_ID_RESOURCE_NAME, RULE_RESET_IGNORED_RULES, SCAN_CREATE, SCAN_CREATE_ERROR,
    SCAN_GET_RESULT_LOCALLY, SCAN_SAVE, SCAN_SAVE_ERROR, SCAN_TAG, SCAN_UPDATE_NAME
}

class AmplitudeEventProps(
    val RuleList: List<String>? = null,
    val tags: List<String>? = null,
    val scanName: String? = null,
    val exceptionMessage: String? = null,
    val ruleIds: List<String>? = null,
    val description: String? = null,
    val error: String? = null,
    val timeElapsed: Double? = null,
    val projectId: String? = null,
    val ignoredRules: List<String>? = null,
)

object AnalyticsService {
    val events = ArrayList<Pair<AmplitudeEventType, AmplitudeEventProps?>>()

    fun sendEvent(eventType: AmplitudeEventType, eventProperties: AmplitudeEventProps? = null) {
        events.add(eventType to eventProperties)
        AxeLogger.info("analytics: $eventType")
    }

    fun setDeviceInfo(os: String, osVersion: String, brand: String, manufacturer: String, model: String) {
        AxeLogger.info("analytics device: $os $osVersion $brand $manufacturer $model")
    }

    fun setUserInfo(userId: String, userName: String? = null) {
        AxeLogger.info("analytics user: $userId ${userName ?: ""}")
    }
}
