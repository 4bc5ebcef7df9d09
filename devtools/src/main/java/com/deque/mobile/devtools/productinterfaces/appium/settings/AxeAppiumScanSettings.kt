/*
 * Reads scan settings from one request body: session credentials plus scan name, rule tags,
 * ignored rules and two flags, each with its own fallback.
 */
package com.deque.mobile.devtools.productinterfaces.appium.settings

/**
 * Settings for the `scan` flow. Extends [AxeAppiumSessionSettings] with
 * scan-specific controls (name, rule filters, and upload options).
 */
class AxeAppiumScanSettings(
    val session: AxeAppiumSessionSettings,
    val scanName: String?,
    val tags: Set<String>?,
    val ignoreRules: ArrayList<String>?,
    val ignoreExperimental: Boolean,
    val uploadToDashboard: Boolean,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: String?): AxeAppiumScanSettings {
            // Malformed JSON throws IllegalArgumentException here, before any field is read; blank
            // or null input gives an empty map and so every default.
            val map = SettingsJson.parseMap(json)

            val session = AxeAppiumSessionSettings.fromJson(json)
            // Non-string and blank list entries are dropped, and an empty result gives null; tags
            // also lose duplicates. Missing flags default to false for ignoreExperimental and true
            // for uploadToDashboard.
            return AxeAppiumScanSettings(
                session = session,
                scanName = SettingsReader.getFirstString(map, "scanName"),
                tags = SettingsReader.getStringList(map, "tags")?.toSet(),
                ignoreRules = SettingsReader.getStringList(map, "ignoreRules"),
                ignoreExperimental = SettingsReader.getBoolean(map, "ignoreExperimental", false),
                uploadToDashboard = SettingsReader.getBoolean(map, "uploadToDashboard", true),
            )
        }
    }
}
