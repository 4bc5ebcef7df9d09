// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking

import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import kotlinx.coroutines.TimeoutCancellationException

/** Where the library's messages go; android.util.Log priorities. */
interface AxeLogger {
    fun log(priority: Int, message: String, error: Throwable?)

    companion object {
        private const val INFO = 4
        private const val WARN = 5
        private const val ERROR = 6
        private var logger: AxeLogger? = null

        @JvmStatic fun setLogger(axeLogger: AxeLogger) {
            logger = axeLogger
        }

        internal fun info(message: String) = out(INFO, message)
        internal fun warn(message: String, error: Throwable? = null) = out(WARN, message, error)

        private fun out(priority: Int, message: String, error: Throwable? = null) {
            logger?.log(priority, message, error) ?: println("AxeLogger: $message" + (error?.let { " ($it)" } ?: ""))
        }

        fun deprecatedApiCall(api: String, hint: String? = null) = out(WARN, "$api() is deprecated. ${hint ?: ""}".trim())
        fun htmlReportFailure(error: Throwable) = out(ERROR, "The HTML report could not be generated.", error)
        fun uncaughtExceptionWhileScanning(error: Throwable) = out(ERROR, "The scan failed.", error)
        fun notAuthenticatedAtScan() = out(ERROR, "Not signed in: start a session before scanning.")
        fun instrumentationRegistryIsNull() = out(ERROR, "No instrumentation: call setInstrumentation() before scanning.")
        fun errorWhileCreatingAxeContext(error: Exception) = out(ERROR, "The scan context could not be built.", error)
        fun unableToConfigureRuleRunner(error: Exception) = out(WARN, "No rule configuration was registered.", error)
        fun nodeInfoIsNull() = out(ERROR, "The screen has no accessibility node tree.")
        fun screenRotationTimeout(error: TimeoutCancellationException) = out(WARN, "The screen did not report a rotation in time.", error)
        fun errorWhileSaving(error: Exception) = out(ERROR, "The result could not be saved.", error)
        fun axeResultSavedAt(path: String) = out(INFO, "Result saved at $path")
        fun uploadSkippedForLocalSession() = out(INFO, "Upload skipped: this session scans locally.")
        fun uploadSkippedForAccessTokenSession() = out(INFO, "Upload skipped: this session mode does not upload.")
        fun logNetworkError(error: Throwable) = out(ERROR, "Network error.", error)
        fun networkError(error: Throwable) = out(ERROR, "Network error.", error)
        fun batchUploadFailure(error: Throwable) = out(ERROR, "The results could not be uploaded.", error)
        fun deleteResultFailure(key: AxeDevToolsResultKey, error: Throwable) = out(ERROR, "Result ${key.resultId} could not be deleted.", error)
        fun noProjectIdProvided() = out(WARN, "No project id: no session id was fetched.")
        fun scanInheritedSessionRouting(keys: List<String>) = out(INFO, "The scan inherits $keys from the session.")
    }
}
