// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking.models

import java.net.URI

object HealthCheck {
    /** Refuses a URL that is not an absolute http(s) URL with a host. */
    fun checkDbUrl(url: String) {
        val uri = runCatching { URI(url) }.getOrNull()
        require(uri != null && (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()) {
            "Invalid server URL: $url"
        }
    }
}
