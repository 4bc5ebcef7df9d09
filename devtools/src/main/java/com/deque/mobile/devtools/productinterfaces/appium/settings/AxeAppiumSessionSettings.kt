package com.deque.mobile.devtools.productinterfaces.appium.settings

/**
 * Session-scoped settings read from a request body. Every field is nullable;
 * keys that are absent stay `null`.
 *
 * Unknown keys in the incoming JSON are ignored (non-strict).
 */
data class AxeAppiumSessionSettings(
    val apiKey: String?,
    val licenseKey: String?,
    val projectId: String?,
    val accountUrl: String?,
    val serviceUrl: String?,
    val accessToken: String?,
    val uploadResults: Boolean?,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: String?): AxeAppiumSessionSettings {
            val map = SettingsJson.parseMap(json)
            // Aliases are tried left to right and the first non-blank one wins, e.g. apiKey " "
            // with axeMobileApiKey "k" gives "k". uploadResults gets no default: a missing or
            // non-boolean value stays null.
            return AxeAppiumSessionSettings(
                apiKey = SettingsReader.getFirstString(map, "apiKey", "axeMobileApiKey"),
                licenseKey = SettingsReader.getFirstString(map, "licenseKey", "axeOfflineLicenseKey"),
                projectId = SettingsReader.getFirstString(map, "projectId", "axeProjectId"),
                accountUrl = SettingsReader.getFirstString(map, "axeAccountURL", "axeAccountUrl"),
                serviceUrl = SettingsReader.getFirstString(map, "axeServiceUrl", "axeServerUrl", "serviceUrl"),
                accessToken = SettingsReader.getFirstString(map, "accessToken", "axeAccessToken"),
                uploadResults = map["axeUploadResults"] as? Boolean,
            )
        }
    }
}
