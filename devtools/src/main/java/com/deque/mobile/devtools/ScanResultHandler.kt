/*
 * Wraps one scan result and either uploads it, saves it as a JSON file on the device, or hands it
 * back to the caller. Every public method first runs tagAndNameScan, which copies the global Axe
 * tags and scan name onto the result and sends analytics events, so those values must be set on
 * Axe before the call. Uploads go through the network handler when one is given, and otherwise
 * through the dashboard service's postResult inside runBlocking. Uploads are skipped when
 * uploadsEnabled is false. Local saving tries a fixed Documents path first and falls back to
 * filePath.
 */
package com.deque.mobile.devtools

import com.deque.axe.android.Axe
import com.deque.axe.android.AxeNetworkHandler
import com.deque.axe.android.AxeResult
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.models.devtools.serializable.AxeDevToolsResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking

class ScanResultHandler @JvmOverloads constructor (
        internal val dashboardService: ResultsDashboard,
        private val axeNetworkHandler: AxeNetworkHandler?,
        @JvmField val serializedResult: AxeResult,
        private val filePath: File,
        private val uploadsEnabled: Boolean = true
) {

    /**
     * Tags are copied only when non-empty, and the name only when non-null and non-empty, so an
     * empty global value never clears one already on the result.
     */
    private fun tagAndNameScan() {
        if (Axe.tags.isNotEmpty()) {
            serializedResult.tags = Axe.tags
            AnalyticsService.sendEvent(
                    AmplitudeEventType.SCAN_TAG,
                    AmplitudeEventProps(tags = Axe.tags.toList())
            )
        }
        val scanName = Axe.scanName
        if (!scanName.isNullOrEmpty()) {
            serializedResult.scanName = Axe.scanName
            AnalyticsService.sendEvent(
                    AmplitudeEventType.SCAN_UPDATE_NAME,
                    AmplitudeEventProps(scanName = Axe.scanName)
            )
        }
    }


    /**
     * Returns the absolute path of the written file, or null when both locations throw
     * IOException; each failure is logged and reported separately.
     */
    private fun createFile(filePath: File, prefixFilename: String): String? {
        // Attempt to save result to the Documents folder on the device
        try {
            // Only IOException triggers the fallback; any other exception thrown while writing
            // escapes createFile and reaches the caller.
            val path = File("/storage/emulated/0/Documents")
            return saveResultJsonLocally(path, prefixFilename)
        } catch (e: IOException) {
            logSavingResultError(e)
        }

        // If couldn't save to the above path, try the given path instead
        try {
            return saveResultJsonLocally(filePath, prefixFilename)
        } catch (e: IOException) {
            logSavingResultError(e)
        }
        return null
    }

    private fun logSavingResultError(exception: Exception) {
        AxeLogger.errorWhileSaving(exception)
        AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_SAVE_ERROR,
                AmplitudeEventProps(exceptionMessage = exception.message)
        )
    }

    private fun saveResultJsonLocally(path: File, prefixFilename: String): String {
        // The result of mkdirs is ignored; if the folder can't be made, the write below throws an
        // IOException and the caller's fallback handles it.
        val folder = File(path, "AxeTestCases")
        folder.mkdirs()
        // The millisecond timestamp keeps repeated saves apart, e.g. prefix axe gives
        // axe-<millis>-axe-result.json; appendText would add to an existing file only if two saves
        // share a millisecond.
        val file = File(folder, "$prefixFilename-${System.currentTimeMillis()}-axe-result.json")
        file.appendText(serializedResult.toJSON(true))
        AxeLogger.axeResultSavedAt(file.absolutePath)
        return file.absolutePath
    }

    /**
     * Returns null when uploads are disabled or postResult fails. Otherwise it pairs the key with
     * the server copy fetched by v2_scanId, or with the local result when uploadOnly is true or
     * that id is missing.
     */
    @Suppress("unused")
    @Deprecated(message = "Deprecated in favor of uploadToDashboard()")
    fun uploadToDashboard(uploadOnly: Boolean = false): AxeDevToolsResult? {
        tagAndNameScan()
        if (!uploadsEnabled) {
            AxeLogger.uploadSkippedForLocalSession()
            return null
        }
        return runBlocking {
            var key: AxeDevToolsResultKey? = null
            val result = runCatching {
                dashboardService.postResult(serializedResult)
            }
            var axeResult: AxeResult? = null
            result.onFailure {
                AxeLogger.logNetworkError(it)
            }.onSuccess {
                key = it
            }
            runBlocking {
                axeResult = if (key?.v2_scanId != null && !uploadOnly) {
                    val scanId = key?.v2_scanId!!
                    dashboardService.getResult(scanId)
                } else {
                    serializedResult
                }
            }
            if (key != null) {
                AxeDevToolsResult(axeResult, key)
            } else {
                null
            }
        }
    }

    /**
     * Uploads the result of the local scan to the Axe DevTools dashboard.
     */
    fun uploadToDashboard(): AxeDevToolsResult {
        // Never returns null. A disabled session gets the local result back with no key and a
        // reason string.
        tagAndNameScan()
        if (!uploadsEnabled) {
            AxeLogger.uploadSkippedForLocalSession()
            return AxeDevToolsResult(serializedResult,
                null, "Results were not uploaded: this session was started with " +
                "result uploading turned off.")
        }

        // When a handler exists, only it is used and the method returns inside this block; the
        // dashboard path below runs only when axeNetworkHandler is null.
        axeNetworkHandler?.let {
            val uploadTry = it.postResultsBundle(listOf(serializedResult))
            return if (uploadTry.isSuccess) {
                AxeDevToolsResult(serializedResult, null, null)
            } else {
                uploadTry.exceptionOrNull()?.let {
                    AxeLogger.batchUploadFailure(it)
                    var reason = "Failed to upload results to Axe Developer Hub. " +
                            "See the logcat for more details."
                    // An IllegalStateException with a message supplies its own text as the reason;
                    // any other failure gets the generic logcat hint.
                    if (it is IllegalStateException && it.message != null) {
                        reason = it.message!!
                    }
                    AxeDevToolsResult(serializedResult, null, reason)
                }!!
            }
        }

        // Without a handler, a failed postResult is logged and yields a result whose key is null,
        // so callers detect failure by the missing key.
        return runBlocking {
            var key: AxeDevToolsResultKey? = null
            val result = runCatching {
                dashboardService.postResult(serializedResult)
            }
            result.onFailure {
                AxeLogger.logNetworkError(it)
            }.onSuccess {
                key = it
            }
            AxeDevToolsResult(serializedResult, key)
        }
    }

    /**
     * Saves local scan results to a file.
     *
     * @param prefixFilename Prefix for the filename of the saved JSON file, defaults to 'axe'.
     */
    @Suppress("unused")
    fun saveResultToLocalStorage(prefixFilename: String = "axe") {
        AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_SAVE
        )
        tagAndNameScan()
        createFile(filePath, prefixFilename)
    }

    @Suppress("unused")
    fun getSerializedResult(): AxeResult {
        // Returns the same instance this handler holds, after tagAndNameScan has applied the
        // current tags and name to it.
        AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_GET_RESULT_LOCALLY
        )
        tagAndNameScan()
        return serializedResult
    }
}
