/*
 * Sends the device's platform, OS release, brand, manufacturer and model, followed by the user's
 * id and optional name, to the analytics service.
 */
package com.deque.mobile.devtools.configs

import android.os.Build
import com.deque.networking.analytics.AnalyticsService

class UserAnalytics(
    val userId: String,
    val userName: String?,
) {
    fun report() {
        AnalyticsService.setDeviceInfo(
            "Android",
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MANUFACTURER,
            Build.MODEL,
        )
        AnalyticsService.setUserInfo(userId, userName)
    }
}
