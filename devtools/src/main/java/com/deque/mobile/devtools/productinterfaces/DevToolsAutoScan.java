/*
 * Automatic scanner that, on construction, builds a DashboardUtil from a new results dashboard, a
 * usage service, a network handler provider bound to this scanner, and the default dashboard
 * settings.
 */
package com.deque.mobile.devtools.productinterfaces;

import com.deque.mobile.devtools.utils.DashboardDefaults;
import com.deque.mobile.devtools.utils.DashboardUtil;
import com.deque.networking.interfaces.ResultsDashboard;
import com.deque.networking.usageservice.UsageService;
import com.deque.networking.usageservice.UsageServiceKt;

public final class DevToolsAutoScan extends AxeAutoScan {
    /**
     * Assigned once in the constructor, and still null at the moment the provider receives this
     * instance.
     */
    public final DashboardUtil scanner;

    public DevToolsAutoScan() {
        super();
        UsageService usageService = UsageServiceKt.UsageService();
        // The network handler provider is handed this instance.
        this.scanner = new DashboardUtil(
                new ResultsDashboard(),
                usageService,
                new AutoScanNetworkHandlerProvider(this),
                DashboardDefaults.INSTANCE
        );
    }


}
