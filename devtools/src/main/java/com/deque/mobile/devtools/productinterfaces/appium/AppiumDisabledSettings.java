/*
 * Holds a ready instance reporting the session as neither active nor enabled, with no network
 * handler, so the inherited isAllowed returns false.
 */
package com.deque.mobile.devtools.productinterfaces.appium;

import com.deque.axe.android.AxeNetworkHandler;

public final class AppiumDisabledSettings implements AppiumSettings {

    public final static AppiumDisabledSettings instance = new AppiumDisabledSettings();

    @Override public boolean isActive() {
        return false;
    }

    @Override public AxeNetworkHandler getNetworkHandler() {
        return null;
    }

    @Override public boolean isEnabled() {
        return false;
    }
}
