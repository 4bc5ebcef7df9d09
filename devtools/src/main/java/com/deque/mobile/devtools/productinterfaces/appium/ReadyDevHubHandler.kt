package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.AxeNetworkHandler

/**
 * Session-scoped settings that hold a [devHubHandler] and are always active.
 */
class ReadyDevHubHandler(val devHubHandler: AxeNetworkHandler) : AppiumSettings {
    override fun getNetworkHandler(): AxeNetworkHandler? = devHubHandler

    /**
     * Always true, since devHubHandler is non-nullable; isActive is also fixed.
     */
    override fun isEnabled(): Boolean = networkHandler != null

    override fun isActive(): Boolean = true
}
