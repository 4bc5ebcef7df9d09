/*
 * Reports the device's OS name, release version, brand, manufacturer and model to
 * AnalyticsService, then the user id; sendDeviceAndUserInfo makes both calls in that order.
 */
package com.deque.mobile.devtools.configs

import android.os.Build
import com.deque.networking.analytics.AnalyticsService

class UserAnalyticsInfo(
    val userId: String,
    email: String,
    userName: String?,
) {
    fun sendDeviceAndUserInfo() {
        AnalyticsService.setDeviceInfo(
            os = "Android",
            osVersion = Build.VERSION.RELEASE,
            brand = Build.BRAND,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
        )
        AnalyticsService.setUserInfo(userId = userId)
    }
}
