package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.AxeNetworkHandler

/**
 * Resolves the active `AxeNetworkHandler` from [appium]'s current session mode.
 *
 * Returns `null` if the active session is not [DevHubHandler].
 */
internal class DevHubHandlerLookup(private val appium: AxeAppium) : () -> AxeNetworkHandler? {
    override fun invoke(): AxeNetworkHandler? {
        val handler = appium.sessionMode
        // Any other mode, including ReadyDevHubHandler, yields null because the cast fails.
        return (handler as? DevHubHandler)?.devHubHandler
    }
}
