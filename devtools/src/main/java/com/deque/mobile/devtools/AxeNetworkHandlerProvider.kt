/*
 * Exposes the devTools instance's current network handler as a no-argument function, read again on
 * each call.
 */
package com.deque.mobile.devtools

import com.deque.axe.android.AxeNetworkHandler

internal class AxeNetworkHandlerProvider(private val devTools: AxeDevTools) : () -> AxeNetworkHandler? {
    override fun invoke(): AxeNetworkHandler? {
        return devTools.axeNetworkHandler
    }
}
