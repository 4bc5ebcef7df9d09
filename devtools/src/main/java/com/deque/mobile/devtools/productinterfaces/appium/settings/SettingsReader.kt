package com.deque.mobile.devtools.productinterfaces.appium.settings

/**
 * Small typed readers over the raw values map returned by [SettingsJson.parseMap].
 */
internal object SettingsReader {

    /**
     * Returns the first non-blank String found among [keys], or `null` if none
     * are present. Trims whitespace so callers can use the result directly.
     */
    fun getFirstString(map: Map<String, Any>, vararg keys: String): String? {
        for (key in keys) {
            // Non-string values are skipped, not converted, so a number falls through to the next
            // alias.
            val value = (map[key] as? String)?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    fun getBoolean(map: Map<String, Any>, key: String, default: Boolean): Boolean {
        // A string such as "true" is not a Boolean here and yields the default.
        return (map[key] as? Boolean) ?: default
    }

    /**
     * Reads a list of Strings, skipping non-text and blank entries. Returns null
     * if the key is absent, not a list, or nothing remains.
     */
    @Suppress("UNCHECKED_CAST")
    fun getStringList(map: Map<String, Any>, key: String): ArrayList<String>? {
        // This cast does not check the elements; filterIsInstance drops non-strings.
        val list = map[key] as? List<Any?> ?: return null
        val strings = list.filterIsInstance<String>().filter { it.isNotBlank() }
        return if (strings.isNotEmpty()) ArrayList(strings) else null
    }
}
