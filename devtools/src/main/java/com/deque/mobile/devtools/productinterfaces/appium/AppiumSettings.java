package com.deque.mobile.devtools.productinterfaces.appium;

import com.deque.axe.android.AxeNetworkHandler;

/**
 * Appium settings. Every implementation here may return null from getNetworkHandler.
 */
public interface AppiumSettings {

    boolean isActive();
    AxeNetworkHandler getNetworkHandler();
    boolean isEnabled();

    /**
     * Whether the session mode lets scans be uploaded: the active ones do.
     */
    default boolean isAllowed() {
        return isActive();
    }
}
