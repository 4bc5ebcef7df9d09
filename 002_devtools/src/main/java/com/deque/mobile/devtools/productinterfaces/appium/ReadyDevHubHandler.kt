package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.AxeNetworkHandler

/**
 * Session-scoped settings that hold a [devHubHandler] and are always active.
 */
class ReadyDevHubHandler(val devHubHandler: AxeNetworkHandler) : AppiumSettings {
    override val networkHandler: AxeNetworkHandler?
        get() = devHubHandler

    /**
     * Always true, since devHubHandler is non-nullable; isActive is also fixed.
     */
    override val isEnabled: Boolean
        get() = networkHandler != null

    override val isActive: Boolean
        get() = true
}
