/*
 * Carries the outcome of processing the auto scan hierarchy files. toMap turns it into the
 * string-keyed result returned to the caller, with uploadStatus rendered as text.
 */
package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.AxeResult

import java.util.ArrayList

@Suppress("LongParameterList")
class AxeAppiumAutoScanResultsResponse(
    val dataDirectory: String,
    val processedCount: Int,
    val failedCount: Int,
    reportFiles: List<@JvmSuppressWildcards java.io.File>,
    val summary: String,
    axeResults: ArrayList<AxeResult>
) {
    /** Outcome of uploading the auto scan results; one of the UPLOAD_ constants. */
    var uploadStatus: Int = UPLOAD_SKIPPED
    var uploadError: String? = null

    fun toMap() = mapOf(
        "success" to true,
        "message" to "Auto scan results processed",
        "dataDirectory" to dataDirectory,
        "fileCount" to processedCount + failedCount,
        "processedCount" to processedCount,
        "failedCount" to failedCount,
        "scanReport" to summary,
        "uploadStatus" to when (uploadStatus) {
            // Any status value other than the three constants makes toMap throw.
            UPLOAD_OK -> "ok"
            UPLOAD_FAILED -> "failed"
            UPLOAD_SKIPPED -> "skipped"
            else -> throw NoWhenBranchMatchedException()
        },
        "uploadError" to uploadError
    )

    companion object {
        const val UPLOAD_OK = 1
        const val UPLOAD_FAILED = 2
        const val UPLOAD_SKIPPED = 3
    }
}
