// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking.utils

import androidx.test.platform.app.InstrumentationRegistry
import com.deque.axe.android.AxeScanData
import com.deque.networking.Http
import java.io.File

/** Stores auto-scan screens as JSON files in the app's files. */
class AxeNodeInfoHierarchyParser {
    val storageDirectory: File =
        File(InstrumentationRegistry.getInstrumentation().targetContext.filesDir, "axe_hierarchy").apply { mkdirs() }

    fun convertToJsonAndStore(data: AxeScanData): File {
        val file = File(storageDirectory, "scan-${data.axeMetaData.createdTimestamp}-${System.nanoTime()}.json")
        file.writeText(Http.gson.toJson(data))
        return file
    }

    fun storedHierarchyJSONFiles(): List<File> =
        storageDirectory.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name } ?: emptyList()

    fun removeHierarchyJSONs() {
        storedHierarchyJSONFiles().forEach { it.delete() }
    }

    fun convertFromJson(json: String): AxeScanData? = runCatching { Http.gson.fromJson(json, AxeScanData::class.java) }.getOrNull()
}
