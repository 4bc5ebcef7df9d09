package com.deque.mobile.devtools.productinterfaces.appium.settings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Shared JSON helpers backed by a reusable [Moshi]-built [mapAdapter].
 */
internal object SettingsJson {

    private val mapAdapter: JsonAdapter<Map<String, Any>> = Moshi.Builder()
        .build()
        .adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    /**
     * Parses [json] into a raw values map. Blank/null input yields an empty map;
     * input that cannot be parsed throws [IllegalArgumentException].
     */
    fun parseMap(json: String?): Map<String, Any> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            // A literal null body becomes an empty map. Moshi reads JSON numbers as Double. A
            // non-object body such as an array fails and is rethrown below.
            mapAdapter.fromJson(json).orEmpty()
        } catch (e: Exception) {
            throw IllegalArgumentException(
                "Settings could not be parsed, please check that the request body is valid JSON.",
                e,
            )
        }
    }
}
