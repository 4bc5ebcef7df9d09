/*
 * A function object whose invoke always returns null, so every caller gets no network handler.
 */
package com.deque.mobile.devtools.productinterfaces

import com.deque.axe.android.AxeNetworkHandler

/**
 * The network handler slot of an auto scan's DashboardUtil: auto scans store their screens and
 * upload nothing from there, so there is no handler.
 */
class AutoScanNetworkHandlerProvider(private val owner: AxeAutoScan) : () -> AxeNetworkHandler? {
    override fun invoke(): AxeNetworkHandler? = null
}
