package com.deque.mobile.devtools

import com.deque.axe.android.Axe
import com.deque.axe.android.AxeResult
import com.deque.axe.android.moshi.MoshiConfig
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.models.devtools.serializable.AxeDevToolsResult
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmField
import kotlin.jvm.internal.Ref

public class ScanResultHandler(
    internal val dashboardService: ResultsDashboard,
    @JvmField public val serializedResult: AxeResult,
    private val filePath: File
) {

    /**
     * Copies the global tags and scan name onto the result and runs before every save, upload or
     * get. Empty tags, or a null or empty name, leave the result's fields untouched.
     */
    private fun tagAndNameScan(){
        // Attach tags
        if (Axe.tags.isNotEmpty()) {
            serializedResult.tags = Axe.tags
            AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_TAG,
                eventProperties = AmplitudeEventProps(inputValue = Axe.tags.toList()),
            )
        }

        // Attach name for scan
        Axe.scanName?.let {
            if (it.isNotEmpty()) {
                serializedResult.scanName = Axe.scanName
                AnalyticsService.sendEvent(
                    AmplitudeEventType.SCAN_UPDATE_NAME,
                    eventProperties = AmplitudeEventProps(name = Axe.scanName)
                )
            }
        }
    }
    /**
     * Method to save the [serializedResult] in local storage.
     *
     * The folder "/storage/emulated/0/Documents" is tried first; if saving there fails,
     * the given folder is used instead.
     *
     * @param filePath the fallback folder to store the file in
     * @param filename prefix of the file name; "-axe-result.json" will be appended for you
     *
     * @return the Path to the file location or null if the save wasn't successful
     */
    private fun createFile(filePath: File, filename: String): String? {
        // Tries the Documents folder first, then filePath. Returns null only when both writes
        // throw IOException.
        return try {
            // There is a failover to use the internal storage / if that fails the dump would
            // be lost
            saveResultJsonLocally(File("/storage/emulated/0/Documents"), filename)
        } catch (ioe1: IOException) {
            logSavingResultError(ioe1)

            try {
                saveResultJsonLocally(filePath, filename)
            } catch (ioe2: IOException) {
                logSavingResultError(ioe2)
                null
            }
        }
    }

    private fun logSavingResultError(exception: Exception) {
        AxeLogger.errorWhileSaving(exception)
        AnalyticsService.sendEvent(
            AmplitudeEventType.SCAN_SAVE_ERROR,
            eventProperties = AmplitudeEventProps(error = exception.message),
        )
    }

    private fun saveResultJsonLocally(filePath: File, filename: String): String {
        val folderName = "AxeTestCases"
        // The mkdirs result is ignored. A folder that could not be created shows up as an
        // IOException on write.
        val folder = File(filePath, folderName).also { it.mkdirs() }

        // The millisecond timestamp keeps repeated saves with the same prefix apart. For example,
        // prefix "axe" gives "axe-<millis>-axe-result.json".
        val file = File(folder, "$filename-${System.currentTimeMillis()}-axe-result.json")
            .also { it.appendText(MoshiConfig.prettyPrint(serializedResult, AxeResult::class.java)) }

        AxeLogger.axeResultSavedAt(file.absolutePath)

        return file.absolutePath
    }

    @Deprecated("Deprecated in favor of uploadToDashboard()")
    public fun uploadToDashboard(uploadOnly: Boolean = false): AxeDevToolsResult? {
        tagAndNameScan()

        val axeDevToolsResultKey = runBlocking {
            // A failed post is logged and yields a null key. That skips the fetch, and the method
            // returns null.
            this@ScanResultHandler.postScanResult()
        }.also {
            it.exceptionOrNull()?.let { ex -> AxeLogger.logNetworkError(ex) }
        }.getOrNull()

        val ref = Ref.ObjectRef<AxeResult>()
        runBlocking {
            FetchResultCoroutine(axeDevToolsResultKey, uploadOnly, ref, this@ScanResultHandler).fetch()
        }

        // When uploadOnly is set or the fetch fails, ref.element stays null and the returned
        // result carries no AxeResult.
        return axeDevToolsResultKey?.let { AxeDevToolsResult(ref.element, axeDevToolsResultKey) }
    }

    public fun uploadToDashboard(): AxeDevToolsResult? {
        tagAndNameScan()

        val axeDevToolsResultKey = runBlocking {
            this@ScanResultHandler.postScanResultOnly()
        }.also {
            it.exceptionOrNull()?.let { ex -> AxeLogger.logNetworkError(ex) }
        }.getOrNull()
        return  axeDevToolsResultKey?.let {
                // Pairs the local result with the new key without fetching anything back from the
                // dashboard.
                AxeDevToolsResult(serializedResult, it)
        }
    }


    public fun saveResultToLocalStorage(prefixFilename: String = "axe") {
        AnalyticsService.sendEvent(AmplitudeEventType.SCAN_SAVE)

        tagAndNameScan()
        // The returned path is dropped, and failures are only logged.
        createFile(filePath = filePath, filename = prefixFilename)
    }

    /**
     * Returns [com.deque.axe.android.AxeResult] as a POJO.
     *
     * @return the pojo of AxeResult.
     */
    public fun getSerializedResult(): AxeResult {
        AnalyticsService.sendEvent(AmplitudeEventType.SCAN_GET_RESULT_LOCALLY)

        tagAndNameScan()
        return serializedResult
    }
}
