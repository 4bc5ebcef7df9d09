/*
 * Holds a ready instance that gives the same answers as AppiumDisabledSettings: inactive, not
 * enabled, no network handler, so isAllowed returns false.
 */
package com.deque.mobile.devtools.productinterfaces.appium;

import com.deque.axe.android.AxeNetworkHandler;

public final class AppiumNoScreenshotSettings implements AppiumSettings {

    public final static AppiumNoScreenshotSettings instance = new AppiumNoScreenshotSettings();

    @Override public boolean isActive() { return false; }
    @Override public AxeNetworkHandler getNetworkHandler() { return null; }
    @Override public boolean isEnabled() {
        return false;
    }
}
