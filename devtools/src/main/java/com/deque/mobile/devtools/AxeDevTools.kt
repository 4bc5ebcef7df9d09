package com.deque.mobile.devtools

import androidx.annotation.Keep
import com.deque.axe.android.Axe
import com.deque.axe.android.AxeNetworkHandler
import com.deque.axe.android.AxeRule
import com.deque.axe.android.constants.Config
import com.deque.mobile.devtools.internal.AndroidInstrumentationProvider
import com.deque.mobile.devtools.internal.ScanController
import com.deque.mobile.devtools.mlkit.MlKitOcrEngine
import com.deque.mobile.devtools.utils.Authenticator
import com.deque.mobile.devtools.utils.DashboardUtil
import com.deque.mobile.devtools.utils.DeleteResultTask
import com.deque.mobile.devtools.utils.GetResultTask
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.models.HealthCheck
import com.deque.networking.models.auth.ApiKey
import com.deque.networking.models.devtools.serializable.AxeDevToolsResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import com.deque.networking.session.AuthSession
import com.deque.networking.usageservice.UsageService
import com.deque.networking.usageservice.UsageServiceEvent
import com.deque.reports.ScanCacheProcessor
import kotlinx.coroutines.runBlocking

/**
 * AxeDevTools is responsible for the main interactions between your Android Application and Axe DevTools Services.
 */
class AxeDevTools : DevTools {

    /**
     * Set only by startScanSession, when uploads are on and a handler was created; disconnect
     * clears it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal var axeNetworkHandler: AxeNetworkHandler? = null

    /**
     * Defaults to true, and disconnect restores true, so a fresh or disconnected instance behaves
     * as if uploads were requested.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal var uploadsEnabled: Boolean = true

    /**
     * This single instance is passed to both the Authenticator and the DashboardUtil.
     */
    private val usageService: UsageService = UsageService()
    private val authenticator: Authenticator = Authenticator(usageService)

    /**
     * The providers are built from this instance rather than from current field values, so they
     * can reach the handler and flag that are set after construction.
     */
    private val dashboardUtil: DashboardUtil = DashboardUtil(
        ResultsDashboard(),
        usageService,
        AxeNetworkHandlerProvider(this),
        UploadsEnabledProvider(this),
    )

    /**
     * The same processor is handed to ScanController, so generateHtmlReportAndSummary reads the
     * cache that scans through scanController use.
     */
    private val scanCacheProcessor = ScanCacheProcessor()
    private val scanController: ScanController = ScanController(scanCacheProcessor)

    /**
     * Keep stops code shrinking from removing the companion, whose initializer sets the global
     * version.
     */
    @Keep
    companion object {
        // Runs once, when the class is initialized, so Config.AXE_VERSION is set before any
        // instance method runs.
        init {
            Config.AXE_VERSION = "9.2.0"
        }
    }

    /**
     * DEPRECATED: Establish a client session with the Axe Mobile DB.
     *
     * @deprecated loginWithApiKey() will be removed after the October 2026 release when the mobile
     * dashboard is decommissioned. Use startScanSession() instead; it targets the Axe Developer Hub.
     *
     * @param apiKey API key of the account
     * @param serverUrl server URL of the mobile dashboard; a default is used when omitted
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "DEPRECATED: loginWithApiKey() is deprecated and will be removed after the October 2026 release when the mobile dashboard is decommissioned. Use startScanSession() instead; it targets the Axe Developer Hub."
    )
    fun loginWithApiKey(
        apiKey: String,
        serverUrl: String = "https://mobile-backend.example"
    ): AxeDevTools {
        AxeLogger.deprecatedApiCall("loginWithApiKey", "Use startScanSession() instead; it targets the Axe Developer Hub.")
        // The URL is checked before any authorization, so a rejected URL leaves the dashboard
        // untouched.
        HealthCheck.checkDbUrl(serverUrl)
        val key = ApiKey(apiKey)
        dashboardUtil.resultsDashboard.authorize(key, serverUrl)
        // The session is refreshed only after authorize has stored the key and URL it depends on.
        dashboardUtil.refreshSession()

        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_API_KEY)
        dashboardUtil.usageService.sendEvent(UsageServiceEvent.LOGIN)

        return this
    }

    /**
     * DEPRECATED: Establish a client session with the Axe Mobile DB.
     *
     * @deprecated startSession() will be removed after the October 2026 release when the mobile
     * dashboard is decommissioned. Use startScanSession() instead; it targets the Axe Developer Hub.
     *
     * @param apiKey API key of the account
     * @param projectId your Project Id
     * @param serverUrl server URL of the mobile dashboard; a default is used when omitted
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "DEPRECATED: startSession() is deprecated and will be removed after the October 2026 release when the mobile dashboard is decommissioned. Use startScanSession() instead; it targets the Axe Developer Hub.",
        replaceWith = ReplaceWith(expression = "startScanSession(apiKey, projectId, axeAccountUrl)")
    )
    fun startSession(
        apiKey: String,
        projectId: String,
        serverUrl: String = "https://mobile-backend.example"
    ): AxeDevTools {
        AxeLogger.deprecatedApiCall("startSession", "Use startScanSession() instead; it targets the Axe Developer Hub.")
        dashboardUtil.startSession(apiKey, projectId, serverUrl)

        return this
    }

    /**
     * Starts an Axe DevTools scan session.
     * Use this flag to scan locally without uploading results.
     *
     * @param apiKey mobile account API key is required
     * @param projectId project Id, required when uploading results
     * @param uploadResults whether to upload scan results to the Axe Developer Hub
     */
    fun startScanSession(
        apiKey: String,
        projectId: String,
        uploadResults: Boolean
    ): AxeDevTools {
        // Lets callers pass uploadResults without naming a URL, which the JvmOverloads variants
        // cannot do positionally.
        return startScanSession(apiKey, projectId, "https://account.example", uploadResults)
    }

    /**
     * Starts an Axe DevTools scan session.
     *
     * @param apiKey mobile account API key is required
     * @param projectId project Id, required when uploading results. Leave empty if no uploading of results are required
     * @param axeAccountUrl installation URL for the account, a default is used when omitted
     * @param uploadResults whether to upload scan results to the Axe Developer Hub
     */
    @JvmOverloads
    fun startScanSession(
        apiKey: String,
        projectId: String,
        axeAccountUrl: String = "https://account.example",
        uploadResults: Boolean = true,
    ): AxeDevTools {
        // Validation comes before any state change, so a rejected call leaves uploadsEnabled and
        // the handler as they were. A whitespace-only projectId counts as missing.
        if (uploadResults && projectId.isBlank()) {
            throw IllegalArgumentException("Uploading results requires a 'projectId'. Please provide your project ID from Axe Developer Hub, or turn off result uploading to scan locally.")
        }
        // Recorded even if no network handler is created below.
        uploadsEnabled = uploadResults

        val networkHandler = authenticator.createNetworkHandler(
            apiKey,
            projectId,
            axeAccountUrl,
        )

        // When uploads are off or no handler was created, the field keeps whatever an earlier call
        // stored.
        if (networkHandler != null && uploadResults) {
            axeNetworkHandler = networkHandler
        }

        return this
    }

    /**
     * Disconnects from your Axe Mobile account
     */
    fun disconnect(): AxeDevTools {
        usageService.reset()
        AuthSession.disconnect()
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_DISCONNECT)

        this.dashboardUtil.resultsDashboard.disconnect()
        this.dashboardUtil.usageService.reset()
        AuthSession.disconnect()
        // Together with the next line, this returns the instance to its initial upload state.
        axeNetworkHandler = null
        uploadsEnabled = true

        return this
    }

    /**
     * DEPRECATED: Set Tag name for the violation report uploaded on Axe Mobile DB
     *
     * @deprecated tagScanAs() will be removed after the October 2026 release when the mobile
     * dashboard is decommissioned. Tags are not supported by the Axe Developer Hub; there is
     * no replacement.
     *
     * @param tag set of strings that represent the tags for the scan result
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "DEPRECATED: tagScanAs() is deprecated and will be removed after the October 2026 release when the mobile dashboard is decommissioned. Tags are not supported by the Axe Developer Hub; there is no replacement."
    )
    fun tagScanAs(tag: Set<String>): AxeDevTools {
        AxeLogger.deprecatedApiCall("tagScanAs")
        // Tags live on the global Axe object, so they apply to every instance until tearDown
        // clears them.
        Axe.tags = tag
        return this
    }

    /**
     * Set the name of the scan
     *
     * @param name represents the humanly readable title of the scan
     */
    fun setScanName(name: String): AxeDevTools {
        // Global like the tags, and reset to null by tearDown.
        Axe.scanName = name
        return this
    }

    /**
     * Add custom Axe Rule to be run during the scan.
     * Custom rule should extend @see [AxeRule]
     *
     * @param customClass class of custom rule
     *
     */
    override fun addCustomRule(customClass: Class<out AxeRule>): AxeDevTools {
        scanController.addCustomRuleClasses(customClass)
        return this
    }

    /**
     * DEPRECATED: Deletes the requested violation scan synchronously from the DB
     *
     * Requires that you have authorized/configured Axe Mobile to connect with Axe Mobile DB
     *
     * @deprecated deleteResult() will be removed after the October 2026 release when the mobile
     * dashboard is decommissioned. There is no Axe Developer Hub equivalent inside the SDK.
     *
     * @param axeDevToolsResultKey key of the scan result
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "DEPRECATED: deleteResult() is deprecated and will be removed after the October 2026 release when the mobile dashboard is decommissioned. There is no Axe Developer Hub equivalent inside the SDK."
    )
    fun deleteResult(axeDevToolsResultKey: AxeDevToolsResultKey) : AxeDevTools {
        AxeLogger.deprecatedApiCall("deleteResult")
        // runBlocking holds the calling thread until the task completes.
        runBlocking { DeleteResultTask(dashboardUtil, axeDevToolsResultKey).run() }

        return this
    }

    /**
     * DEPRECATED: Fetches the requested violation scan synchronously from the DB
     *
     * Requires that you have authorized/configured Axe Mobile to connect with Axe Mobile DB
     *
     * @deprecated getResult() will be removed after the October 2026 release when the mobile
     * dashboard is decommissioned. There is no Axe Developer Hub equivalent inside the SDK.
     *
     * @param axeDevToolsResultKey key of the scan result
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "DEPRECATED: getResult() is deprecated and will be removed after the October 2026 release when the mobile dashboard is decommissioned. There is no Axe Developer Hub equivalent inside the SDK."
    )
    fun getResult(axeDevToolsResultKey: AxeDevToolsResultKey) : AxeDevToolsResult? {
        AxeLogger.deprecatedApiCall("getResult")
        return runBlocking {  GetResultTask(dashboardUtil, axeDevToolsResultKey).run()  }
    }

    /**
     * If Axe is connected with an API key, this function will return true
     */
    fun isUserAuthenticated(): Boolean {
        return this.dashboardUtil.isAuthenticated;
    }

    /**
     * Only the global scan tags, scan name and OCR engine are reset; ignored rules, session and
     * handler stay as they are.
     */
    override fun tearDown() {
        Axe.tags = setOf()
        Axe.scanName = null
        MlKitOcrEngine.tearDown()
    }

    /**
     * Generates an HTML report from cached scan data.
     *
     * If report generation fails due to an unexpected error, the function returns an empty list and
     * the failure is logged.
     *
     * @param scanName The Name of the scan to be reported
     *
     * @return A list of generated html and summary strings, or an empty list if an error occurred during processing.
     */
    override fun generateHtmlReportAndSummary(scanName: String): List<String> {
        // Throwable is caught, Errors included, so an empty list is the only sign of failure to
        // callers.
        return try {
            this.scanCacheProcessor.generateReportFromCache(scanName)
        } catch (error: Throwable) {
            AxeLogger.htmlReportFailure(error)
            listOf()
        }
    }

    // Ignore Rules FUNCTIONS

    /**
     * DEPRECATED: Do not execute any rule tagged as Experimental.
     *
     * @deprecated The experimental rule concept is deprecated and will be removed in the October
     * 2026 release.
     */
    @Deprecated("The experimental rule concept is deprecated and will be removed in the October 2026 release.")
    override fun ignoreExperimental() {
        // Only rule classes registered at the time of this call are checked; rules added later are
        // not ignored by it.
        for (rule in scanController.ruleRunnerConfig.axeRuleClasses) {
            if (rule.key.isExperimental) {
                scanController.ruleRunnerConfig.ignoredRules.add(rule.key)
            }
        }
    }

    /**
     * [DEPRECATION NOTICE]:
     * This API will be replaced with a functionally equivalent version in
     * the October 2026 release. The new method will be structured to use
     * vararg enums for rule names instead of a list of strings.
     *
     * DEPRECATED: Do not execute the rules from [ruleList] on the element with [viewIdResourceName].
     *
     * @param viewIdResourceName Of the element with which we wish to ignore the rule
     * @param ruleList list of strings e.g. ["button-name"]
     *
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "This API will be replaced with a functionally equivalent version in the October 2026 release. The new method will be structured to use vararg enums for rule names instead of a list of strings.",
        replaceWith = ReplaceWith("fun ignoreRulesOnElementWithId(id: String, vararg rules: AxeRuleName)")
    )
    override fun ignoreByViewIdResourceName(viewIdResourceName: String, ruleList: List<String>) {
        val ruleSet = ScanController.toRuleNames(ruleList)
        // Assignment replaces any rule set already stored for this id rather than merging with it.
        scanController.ruleRunnerConfig.ignoreByViewIdResourceName[viewIdResourceName] = ruleSet

        //Analytics
        AnalyticsService.sendEvent(
            eventType = AmplitudeEventType.RULE_IGNORE_VIEW_ID_RESOURCE_NAME,
            eventProperties = AmplitudeEventProps(
                RuleList = ruleList
            )
        )
    }

    /**
     * [DEPRECATION NOTICE]:
     * This API will be replaced with a functionally equivalent version in
     * the October 2026 release. The new method will be structured to use 
     * vararg enums for rule names instead of a list of strings.
     *
     * DEPRECATED: Do not execute the rules named in [rulesToIgnore].
     *
     * @param rulesToIgnore list of rule names
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "This API will be replaced with a functionally equivalent version in the October 2026 release. The new method will be structured to use vararg enums for rule names instead of a list of strings.",
        replaceWith = ReplaceWith("fun ignoreRules(vararg rules: AxeRuleName)")
    )
    override fun ignoreRules(rulesToIgnore: List<String>) {
        val ruleSet = ScanController.toRuleNames(rulesToIgnore)
        // Accumulates across calls until resetIgnoredRules clears it.
        scanController.ruleRunnerConfig.ignoredRules.addAll(ruleSet)

        //Analytics
        AnalyticsService.sendEvent(
            eventType = AmplitudeEventType.RULE_IGNORE,
            eventProperties = AmplitudeEventProps(
                RuleList = rulesToIgnore
            )
        )
    }

    /**
     * DEPRECATED: Clears all rules that were to be ignored in the next scan
     *
     * @deprecated resetIgnoredRules() will be removed in the October 2026 release.
     *
     * @return same object for fluid calls
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "This API will be removed in the October 2026 release."
    )
    override fun resetIgnoredRules(): AxeDevTools {
        // Both the global list and the per-view-id map are cleared.
        scanController.ruleRunnerConfig.ignoredRules.clear()
        scanController.ruleRunnerConfig.ignoreByViewIdResourceName.clear()

        //Analytics
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_RESET_IGNORED_RULES
        )
        return this
    }

    /**
     * Enable Axe to use instrumentation to scan for accessibility violations.
     */
    override fun setInstrumentation(instrumentation: android.app.Instrumentation) {
        val environment = AndroidInstrumentationProvider(
            instrumentation,
            scanController.ruleRunnerConfig,
        )
        // The environment must be set here before scan() runs, and the cache session writes to the
        // file that this environment provides.
        scanController.environment = environment
        scanController.scanCacheProcessor.startSession(environment.externalFile)
    }

    /**
     * Scans the accessibility of the current screen
     *
     * @return violations on screen
     */
    override fun scan(): ScanResultHandler? {
        return try {
            // Any Throwable is logged and turned into null, so null means the scan failed, not
            // that nothing was found.
            scanController.runScan(dashboardUtil, "Instrumentation")
        } catch (error: Throwable) {
            AxeLogger.uncaughtExceptionWhileScanning(error)
            null
        }
    }
}
