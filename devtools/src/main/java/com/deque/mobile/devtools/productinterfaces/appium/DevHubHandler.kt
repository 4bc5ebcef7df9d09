/*
 * Wraps a network handler as session settings that always report active, and DevHubHandlerLookup
 * yields the wrapped handler only when the session mode is this type.
 */
package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.AxeNetworkHandler

/**
 * Session-scoped settings that hold an active [devHubHandler].
 */
class DevHubHandler(val devHubHandler: AxeNetworkHandler) : AppiumSettings {

    override fun getNetworkHandler(): AxeNetworkHandler? = this.devHubHandler

    override fun isEnabled(): Boolean = this.networkHandler != null

    override fun isActive(): Boolean = true
}
