// Stand-in for the report library (com.deque.reports), which no registry serves: writes an HTML
// report and a text summary of scan results.
package com.deque.reports

import com.deque.axe.android.AxeResult
import com.deque.axe.android.results.ScanReport
import java.io.File

/** Keeps the results of a session's scans for a report. */
class ScanCacheProcessor {
    private var directory: File? = null
    private val cache = ArrayList<AxeResult>()

    fun startSession(directory: File) {
        this.directory = File(directory, "axe-reports")
        cache.clear()
    }

    fun addResultToCache(result: AxeResult) {
        cache.add(result)
    }

    /** The paths of the HTML report and the summary. */
    fun generateReportFromCache(scanName: String): List<String> {
        val dir = checkNotNull(directory) { "No scan session was started." }
        check(cache.isNotEmpty()) { "No scans are cached." }
        return AxeReportUtil.generateReport(scanName, cache, dir).map { it.absolutePath }
    }
}

object AxeReportUtil {
    private fun escape(text: Any?) = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun generateReport(destinationFileName: String, scanResults: List<AxeResult>, outputDirectory: File): List<File> {
        outputDirectory.mkdirs()
        val name = destinationFileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val html = File(outputDirectory, "$name.html")
        html.writeText(buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(escape(destinationFileName))
            append("</title></head><body><h1>").append(escape(destinationFileName)).append("</h1>\n")
            scanResults.forEachIndexed { index, result ->
                append("<h2>Scan ").append(index + 1).append(": ").append(escape(result.scanName ?: result.scanType)).append("</h2>\n")
                append("<table><tr><th>Rule</th><th>View</th><th>Verdict</th></tr>\n")
                result.axeRuleResults.filter { it.status != "INAPPLICABLE" }.forEach {
                    append("<tr><td>").append(escape(it.ruleId)).append("</td><td>")
                    append(escape(it.viewIdResourceName ?: it.className)).append(' ').append(escape(it.boundsInScreen))
                    append("</td><td>").append(it.status).append("</td></tr>\n")
                }
                append("</table>\n")
            }
            append("</body></html>\n")
        })
        val summary = File(outputDirectory, "$name-summary.txt")
        val report = ScanReport()
        scanResults.forEach { report.addScanSummary(it.toScanSummary()) }
        summary.writeText(report.toReport())
        return listOf(html, summary)
    }
}
