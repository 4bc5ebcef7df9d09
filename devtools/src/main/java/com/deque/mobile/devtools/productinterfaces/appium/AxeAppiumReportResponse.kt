package com.deque.mobile.devtools.productinterfaces.appium

import java.io.File

/**
 * Builds the response payload for a generate-report request.
 *
 * [reportFiles] is the list of report file paths.
 * The [dataDirectory] is derived from the parent folder of the first report file.
 */
class AxeAppiumReportResponse(private val reportFiles: List<String>) {
    /**
     * Only the first file's folder is used. An empty list gives null, as does a bare file name
     * with no parent folder.
     */
    private val dataDirectory: String? = reportFiles.firstOrNull()?.let { File(it).parent }

    fun toMap(): Map<String, Any?> {
        // An empty list means no scan output, so the payload omits dataDirectory and reportFiles.
        return if (reportFiles.isEmpty()) {
            mapOf(
                "success" to false,
                "message" to "No report was generated. Make sure a scan ran before requesting a report."
            )
        } else {
            mapOf(
                "success" to true,
                "message" to "HTML report and summary generated",
                "dataDirectory" to dataDirectory,
                "reportFiles" to reportFiles
            )
        }
    }
}
