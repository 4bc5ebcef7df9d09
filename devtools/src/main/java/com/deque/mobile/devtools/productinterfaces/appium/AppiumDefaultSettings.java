/*
 * Holds a ready instance reporting the session as active but not enabled, with no network handler;
 * because it is active, the inherited isAllowed returns true.
 */
package com.deque.mobile.devtools.productinterfaces.appium;

import com.deque.axe.android.AxeNetworkHandler;

public final class AppiumDefaultSettings implements AppiumSettings {

    public final static AppiumDefaultSettings instance = new AppiumDefaultSettings();

    @Override public AxeNetworkHandler getNetworkHandler() {
        return null;
    }

    @Override public boolean isEnabled() {
        return false;
    }

    @Override public boolean isActive() {
        return true;
    }
}
