package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.AxeNetworkHandler

/**
 * Session-scoped settings that hold an active [devHubHandler].
 */
class DevHubHandler(val devHubHandler: AxeNetworkHandler) : AppiumSettings {

    override val networkHandler: AxeNetworkHandler?
        get() = this.devHubHandler

    /**
     * Always true, since networkHandler returns the non-nullable devHubHandler.
     */
    override val isEnabled: Boolean
        get() = this.networkHandler != null

    override val isActive: Boolean
        get() = true
}
