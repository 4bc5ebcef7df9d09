/*
 * Runs the owning scanner's scan from a suspending entry point.
 */
package com.deque.mobile.devtools.internal

internal class AutoScanRunAction(private val owner: AutoScanner) {
    suspend fun run() {
        owner.runScan()
    }
}
