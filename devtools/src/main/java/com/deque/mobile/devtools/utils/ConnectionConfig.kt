/*
 * Groups the realm, auth URL and data URL a server connection uses, with a default instance
 * callers fall back on.
 */
package com.deque.mobile.devtools.utils

import androidx.annotation.Keep

data class ConnectionConfig(
	val realm: String,
	val authUrl: String,
	val dbUrl: String,
) {
	@Keep
	companion object {
		val DEFAULT_CONNECTION_CONFIG = ConnectionConfig(
			realm = "axe",
			authUrl = "https://auth.service.example",
			dbUrl = "https://data.service.example"
		);
	}
}
