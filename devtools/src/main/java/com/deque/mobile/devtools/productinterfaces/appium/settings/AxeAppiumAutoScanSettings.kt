/*
 * Reads auto-scan settings from one request body: the session fields come from the same JSON, and
 * the upload flag falls back to true.
 */
package com.deque.mobile.devtools.productinterfaces.appium.settings

/**
 * Settings for the `auto-scan` flow. Extends [AxeAppiumSessionSettings] with an
 * [uploadResults] flag.
 */
class AxeAppiumAutoScanSettings(
    val session: AxeAppiumSessionSettings,
    val uploadResults: Boolean,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: String?): AxeAppiumAutoScanSettings {
            // If axeUploadResults is absent or not a boolean, uploadResults here is true while
            // session.uploadResults stays null.
            val map = SettingsJson.parseMap(json)
            return AxeAppiumAutoScanSettings(
                session = AxeAppiumSessionSettings.fromJson(json),
                uploadResults = SettingsReader.getBoolean(map, "axeUploadResults", true),
            )
        }
    }
}
