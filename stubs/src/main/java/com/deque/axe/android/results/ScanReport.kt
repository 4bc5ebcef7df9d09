// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.results

class ScanSummary(
    val scanName: String?,
    val scanType: String,
    val countsByStatus: Map<String, Int>,
    val failures: List<String>,
)

/** A plain-text report over several scans. */
class ScanReport {
    private val summaries = ArrayList<ScanSummary>()

    fun addScanSummary(summary: ScanSummary) {
        summaries.add(summary)
    }

    fun toReport(): String = buildString {
        append("Scans: ").append(summaries.size).append('\n')
        summaries.forEachIndexed { index, s ->
            append(index + 1).append(". ").append(s.scanName ?: s.scanType).append(": ")
            append(s.countsByStatus.entries.joinToString { "${it.key} ${it.value}" }).append('\n')
            s.failures.forEach { append("   FAIL ").append(it).append('\n') }
        }
    }
}
