/*
 * Declares a single-method callback that delivers a possibly null ScanResultHandler.
 */
package com.deque.mobile.devtools

fun interface DialogScanCallback {
    fun onDialogScanCompleted(scanResultHandler: ScanResultHandler?)
}
