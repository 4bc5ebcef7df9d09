/*
 * Holds a view and uses it to run accessibility scans, managing the dashboard connection, scan
 * metadata, custom rules and the packaging of results. Callers connect first, set view, then call
 * configureRuleRunner, and pass its AxeResult to handleResult, which returns null unless a
 * dashboard connection exists. Tags and scan name live in the companion, so every instance shares
 * them. Custom rules gathered on an instance are merged into its axeConf only when
 * configureRuleRunner runs. Subclasses supply the Espresso config and output file, and implement
 * tearDown.
 */
package com.deque.mobile.devtools

import androidx.annotation.Keep

import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeContext
import com.deque.axe.android.AxeDevice
import com.deque.axe.android.AxeResult
import com.deque.axe.android.AxeRuleViewHierarchy
import com.deque.axe.android.AxeView
import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.constants.Config
import com.deque.axe.android.wrappers.AxeEventStream
import com.deque.mobile.devtools.configs.UsageServiceProvider
import com.deque.mobile.devtools.extensions.AxeDevToolsView
import com.deque.mobile.devtools.testingconfigs.AxeDevToolsEspressoConfig
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ConnectionConfig
import com.deque.networking.interfaces.DashboardService
import com.deque.networking.models.devtools.serializable.AxeDevToolsResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import com.deque.networking.usageservice.UsageService
import com.deque.networking.usageservice.UsageServiceEvent

import java.io.File

import kotlinx.coroutines.runBlocking

abstract class DevTools<T : AxeView> {
    @Keep
    companion object {
        /**
         * Shared by every DevTools instance, so tagScanAs or setScanName on one instance changes
         * the value all instances see.
         */
        var tags: Set<String>? = null
        var scanName: String? = null

        /**
         * Runs once, when the class is initialized, so the version is set before any instance
         * exists.
         */
        init {
            Config.AXE_VERSION = "3.2.0"
        }
    }
    /**
     * Must be set before configureRuleRunner, which throws NullPointerException while this is
     * null.
     */
    var view: T? = null

    /**
     * JvmOverloads gives Java callers an overload that uses the default connection config. Both
     * connect variants report the login to analytics and, when one is present, to the usage
     * service, then return this for chaining.
     */
    @JvmOverloads
    fun connect(
        username: String,
        password: String,
        serverConfig: ConnectionConfig = ConnectionConfig.DEFAULT_CONNECTION_CONFIG
    ): DevTools<T> {
        DashboardService.connect(
            username,
            password,
            serverConfig
        )
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_USERNAME)
        usageService?.sendEvent(UsageServiceEvent.LOGIN)
        return this
    }

    @JvmOverloads
    fun connect(
        apiKey: String,
        serverConfig: ConnectionConfig = ConnectionConfig.DEFAULT_CONNECTION_CONFIG
    ): DevTools<T> {
        DashboardService.connect(apiKey, serverConfig)
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_API_KEY)
        usageService?.sendEvent(UsageServiceEvent.LOGIN)
        return this
    }

    fun connectLocally(port: String): DevTools<T> {
        DashboardService.connectLocally(port)
        return this
    }

    fun disconnect(): DevTools<T> {
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_DISCONNECT)
        DashboardService.disconnect()
        return this
    }

    /**
     * Sets the organization id used for UsageService
     */
    fun setOrgIdForUsageService(orgId: String): DevTools<T> {
        UsageService.setOrgId(orgId)
        return this
    }


    fun tagScanAs(tag: Set<String>): DevTools<T> {
        Companion.tags = tag
        return this
    }

    fun setScanName(name: String): DevTools<T> {
        Companion.scanName = name
        return this
    }

    /**
     * configureRuleRunner merges both lists into axeConf. Only userCustomRules, which
     * addCustomRule fills, triggers the custom-rule analytics event.
     */
    var customRules: MutableList<Class<out AxeRuleViewHierarchy>> = mutableListOf()
    var userCustomRules = mutableListOf<Class<out AxeRuleViewHierarchy>>()
    var axeImage: AxeImage? = null

    fun addCustomRule(customClass: Class<out AxeRuleViewHierarchy>): DevTools<T> {
        userCustomRules.add(customClass)
        return this
    }

    /**
     * Espresso configuration provided by subclasses, passed on to the scan result handler
     */
    abstract var espressoConfig: AxeDevToolsEspressoConfig?

    fun deleteResult(axeDevToolsResultKey: AxeDevToolsResultKey) {
        // Blocks the calling thread until the delete request finishes. A failure is logged and
        // never thrown to the caller.
        runBlocking {
            DashboardService.deleteResult(axeDevToolsResultKey).onFailure {
                AxeLogger.deleteResultFailure(axeDevToolsResultKey, it)
            }
        }
    }

    /**
     * Returns null for an invalid key, without sending a request, and also when the request fails.
     * Network errors are logged.
     */
    fun getResult(axeDevToolsResultKey: AxeDevToolsResultKey): AxeDevToolsResult? {
        return runBlocking {
            // Ensure the key is valid.
            if (!axeDevToolsResultKey.isValid()) {
                AxeLogger.resultKeyIsNotValid(axeDevToolsResultKey)
                return@runBlocking null
            }

            DashboardService.getResult(axeDevToolsResultKey).onFailure {
                AxeLogger.networkError(it)
            }.getOrNull()
        }
    }

    fun isUserAuthenticated(): Boolean {
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_IS_USER_AUTHENTICATED)
        return DashboardService.isConnected()
    }

    /**
     * Kept for the life of this instance. configureRuleRunner appends custom rules to it on each
     * call.
     */
    val axeConf = AxeConf()
    var usageService: UsageService? = UsageServiceProvider.provideUsageService()

    abstract val externalFile: File

    fun configureRuleRunner(device: AxeDevice, activityTitle: String, runner: (AxeContext) -> AxeResult): AxeResult {
        // view has type T?, and T is an AxeView, so this cast fails only when view is null.
        val view = view as? AxeView ?: throw NullPointerException("null cannot be cast to non-null type com.deque.axe.android.AxeView")
        // Each call builds a new AxeEventStream. axeImage may be null.
        val context = AxeContext(view, device, axeImage, AxeEventStream(), activityTitle)

        // Adds Custom Rules
        if (customRules.isNotEmpty()) {
            axeConf.customRules.addAll(customRules)
        }

        if (userCustomRules.isNotEmpty()) {
            AnalyticsService.sendEvent(
                AmplitudeEventType.RULE_CUSTOM,
                AmplitudeEventProps(
                    viewType = if (this.view is AxeDevToolsView<*>) "Imperative" else "Declarative",
                    ruleNames = userCustomRules.map { it.simpleName }
                )
            )
            axeConf.customRules.addAll(userCustomRules)
        }

        // Custom rules are already in axeConf before the runner is invoked with this context.
        return runner(context)
    }

    fun handleResult(result: AxeResult): ScanResultHandler? {
        // A handler is only created while connected; otherwise the not-initialized warning is
        // logged and null is returned.
        return if (DashboardService.isConnected()) {
            ScanResultHandler(result, externalFile, espressoConfig)
        } else {
            AxeLogger.clientNotInitialized()
            null
        }
    }

    /**
     * Each subclass implements this, and nothing in this class calls it.
     */
    abstract fun tearDown()
}
