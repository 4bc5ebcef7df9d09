package com.deque.mobile.devtools.productinterfaces.appium

import java.io.File

/**
 * Builds the response payload for a stop-autoscan-and-save request.
 *
 * [dataDirectory] is the folder of the saved scan files and
 * [scanDataFiles] is the list of saved file paths.
 */
class AxeAppiumStopAutoScanResponse(
    private val dataDirectory: String,
    private val scanDataFiles: List<String>,
) {
    fun toMap(): Map<String, Any?> {
        val files = scanDataFiles.map { File(it) }
        // File.length() returns 0 for missing files, so missing paths add zero bytes instead of
        // failing.
        val totalSize = files.sumOf { it.length() }
        return mapOf(
            "success" to true,
            "message" to "Auto scan stopped and files saved",
            "dataDirectory" to dataDirectory,
            "fileCount" to files.size,
            "totalSize" to totalSize,
            "files" to files.map {
                // Each file is queried again, so fileSize may differ from totalSize if a file
                // changes meanwhile.
                mapOf(
                    "fileName" to it.name,
                    "filePath" to it.absolutePath,
                    "fileSize" to it.length(),
                    "lastModified" to it.lastModified(),
                )
            },
        )
    }
}
