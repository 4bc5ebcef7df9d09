/*
 * Reads report settings from a request body, keeping only the scan name.
 */
package com.deque.mobile.devtools.productinterfaces.appium.settings

/** Settings for the `generate-report` flow. Requires only the [scanName]. */
class AxeAppiumReportSettings(
    val scanName: String?,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: String?): AxeAppiumReportSettings {
            val map = SettingsJson.parseMap(json)
            // The name is trimmed, and it is null when it is missing, blank or not a string, or
            // when the body is blank.
            val scanName = SettingsReader.getFirstString(map, "scanName")
            return AxeAppiumReportSettings(scanName = scanName)
        }
    }
}
