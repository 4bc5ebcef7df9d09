package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.mobile.devtools.productinterfaces.appium.settings.SettingsJson
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey

/**
 * Builds the response payload for a scan request.
 *
 * [resultJson] is parsed into a map so it can be embedded as-is; when a
 * [resultKey] is present, an `axeResultKey` entry identifying the stored
 * result is appended.
 */
class AxeAppiumScanResponse(
    private val resultJson: String,
    private val resultKey: AxeDevToolsResultKey?,
) {
    fun toMap(): Map<String, Any?> {
        // Blank JSON yields an empty map; malformed JSON throws IllegalArgumentException from
        // parseMap.
        val parsed: MutableMap<String, Any?> = SettingsJson.parseMap(resultJson).toMutableMap()

        resultKey?.let { key ->
            val keyMap = buildMap<String, Any?> {
                put("userId", key.userId)
                put("packageName", key.packageName)
                put("resultId", key.resultId)
                // uuid is omitted rather than written as null when absent.
                key.uuid?.let { put("uuid", it) }
            }
            // Replaces any axeResultKey already present in the parsed result.
            parsed["axeResultKey"] = keyMap
        }

        return parsed
    }
}
