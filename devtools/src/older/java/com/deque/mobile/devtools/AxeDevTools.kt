package com.deque.mobile.devtools

import android.app.Instrumentation
import com.deque.axe.android.AxeRule
import com.deque.axe.android.config.RuleRunnerConfig
import com.deque.mobile.devtools.internal.InstrumentationScanner
import com.deque.mobile.devtools.utils.AuthUrlLambda
import com.deque.mobile.devtools.utils.DeleteResultLambda
import com.deque.mobile.devtools.utils.GetResultLambda
import com.deque.mobile.devtools.utils.SessionIdLambda
import com.deque.mobile.devtools.utils.UsageSetup
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.interfaces.data.TagsSet
import com.deque.networking.models.HealthCheck
import com.deque.networking.models.auth.AccessToken
import com.deque.networking.models.auth.ApiKey
import com.deque.networking.models.devtools.serializable.AxeDevToolsResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import com.deque.networking.usageservice.UsageServiceEvent
import kotlinx.coroutines.runBlocking

/**
 * Axe Dev Tools is a tool that makes automated accessibility testing of your mobile
 * app more convenient than ever. Your main avenue to
 * all the tools in this library will be through this class. After Axe Android completes an accessibility scan,
 * the result can be uploaded to the dashboard,
 * or saved to a local storage of your choice by utilizing [ScanResultHandler.saveResultToLocalStorage].
 */
public class AxeDevTools : DevToolsMarker {

    /**
     * Holds the dashboard and usage services that every login, session, result and scan call on
     * this instance shares.
     */
    private val dashboardUtil = UsageSetup(ResultsDashboard())

    /**
     * Custom rules and the instrumentation are stored here so scan() picks them up.
     */
    private val scanUtil = InstrumentationScanner()

    @Deprecated(message = "Deprecated: Please migrate to the startSession API", ReplaceWith("startSession()"))
    public fun loginWithUsername(
        username: String,
        password: String,
        serverUrl: String = "https://results-api.example",
    ): AxeDevTools = apply {
        // Runs before any authorization, so every later step uses the checked URL.
        HealthCheck.checkDbUrl(serverUrl)

        // Authorization needs both the OIDC URL and the realm. If either is null, or the token
        // fetch returns null, nothing is authorized, but the method still goes on to usage setup
        // and the login events.
        runBlocking { AuthUrlLambda(serverUrl) }.authUrlResponseState.value.let {
            val realm = it?.realm
            val oidcUrl = it?.url
            if (oidcUrl != null && realm != null) {
                val token = AccessToken(
                    username,
                    password,
                    oidcUrl,
                    realm,
                ).fetchSync()

                if (token != null) {
                    dashboardUtil.dashboardService.authorize(token, serverUrl)
                }
            }
        }

        // Runs after authorize. usageService can be null, in which case the login event below is
        // skipped.
        dashboardUtil.initUsageService()

        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_USERNAME)
        dashboardUtil.usageService?.sendEvent(UsageServiceEvent.LOGIN)
    }

    @Deprecated(message = "Deprecated: Please migrate to the startSession API", ReplaceWith("startSession()"))
    public fun loginWithApiKey(
        apiKey: String,
        serverUrl: String = "https://results-api.example",
    ): AxeDevTools = apply {
        HealthCheck.checkDbUrl(serverUrl)
        dashboardUtil.dashboardService.authorize(ApiKey(apiKey), serverUrl)

        dashboardUtil.initUsageService()

        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_API_KEY)
        dashboardUtil.usageService?.sendEvent(UsageServiceEvent.LOGIN)
    }
    public fun startSession(
        apiKey: String,
        projectId: String,
        serverUrl: String = "https://results-api.example",
    ): AxeDevTools = apply {
        HealthCheck.checkDbUrl(serverUrl)

        // Authorized first. SessionIdLambda then receives the same dashboardUtil.
        dashboardUtil.dashboardService.authorize(ApiKey(apiKey), serverUrl)
        runBlocking {
            SessionIdLambda(dashboardUtil, projectId)
        }
        dashboardUtil.initUsageService()
        // The project id is reported as the sessionId property of the login event.
        AnalyticsService.sendEvent(
            AmplitudeEventType.LOGIN_API_KEY,
            eventProperties = AmplitudeEventProps(sessionId = projectId),
        )
        dashboardUtil.usageService?.sendEvent(
            event = UsageServiceEvent.LOGIN,
        )
    }

    /**
     * Disconnects the user from the Dev Tools service.
     */
    public fun disconnect(): AxeDevTools = apply {
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_DISCONNECT)
        // The analytics event is sent before the service disconnects.
        dashboardUtil.dashboardService.disconnect()
    }

    /**
     * These write global Axe state that all instances share until tearDown resets it.
     */
    public fun tagScanAs(tag: Set<String>): AxeDevTools = apply { com.deque.axe.android.Axe.tags = tag }
    public fun setScanName(name: String): AxeDevTools = apply { com.deque.axe.android.Axe.scanName = name }

    override fun addCustomRule(customClass: Class<out AxeRule>): AxeDevTools = apply {
        scanUtil.customRuleClasses.add(customClass)
    }

    public fun deleteResult(axeDevToolsResultKey: AxeDevToolsResultKey): AxeDevTools = apply {
        runBlocking {
            DeleteResultLambda(dashboardUtil, axeDevToolsResultKey)
        }
    }

    public fun getResult(axeDevToolsResultKey: AxeDevToolsResultKey): AxeDevToolsResult? {
        return runBlocking {
            // Blocks the calling thread until the lookup completes. A missing result comes back as
            // null.
            GetResultLambda(dashboardUtil, axeDevToolsResultKey) as AxeDevToolsResult?
        }
    }

    /**
     * Get's the authentication state of the user.
     *
     * @return `true` if user is authenticated.
     */
    public fun isUserAuthenticated(): Boolean {
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_IS_USER_AUTHENTICATED)
        return dashboardUtil.dashboardService.isAuthenticated
    }

    public fun tearDown() {
        // Tags become an empty set and the name is cleared, so later scans are neither tagged nor
        // named. Ignored rules stay as they are; resetIgnoredRules clears those.
        com.deque.axe.android.Axe.tags = TagsSet()
        com.deque.axe.android.Axe.scanName = null
    }

    /**
     * This function can be used to ignore all rules in the [RuleRunnerConfig.axeRuleClasses] list
     * flagged as experimental.
     */
    public fun ignoreExperimental() {
        // Each rule class must have a public no-arg constructor, or getConstructor throws. Matches
        // are stored under the class's simple name.
        for (it in RuleRunnerConfig.axeRuleClasses) {
            // instantiate the rule to read its experimental flag
            if ((it.getConstructor().newInstance() as AxeRule).experimental) {
                RuleRunnerConfig.totallyIgnoredRules.add(it.simpleName)
            }
        }
    }

    /**
     * This function can be used to ignore rules entirely on the element with the
     * [viewIdResourceName], matching the android:resourceId on your Android view.
     *
     * For example, ignoreByViewIdResourceName("com.app:id/image_view", ["color-contrast"]) would
     * ignore the rule "color-contrast" on the Android view with ID "com.app:id/image_view".
     */
    public fun ignoreByViewIdResourceName(viewIdResourceName: String, ruleList: List<String>) {
        // Replaces any rule set already stored for this view ID rather than merging with it.
        // Duplicate names in ruleList collapse into one.
        RuleRunnerConfig.ignoreByViewIdResourceName[viewIdResourceName] = ruleList.toSet()
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_ID_RESOURCE_NAME,
            eventProperties = AmplitudeEventProps(userIgnore = ruleList),
        )
    }

    /**
     * This function can be used to ignore rules entirely by specifying their name.
     *
     * Example: ignoreRules(listOf("color-contrast")) would ignore the rule "color-contrast" entirely.
     *
     */
    public fun ignoreRules(rulesToIgnore: List<String>) {
        // Adds to the existing ignored set, so repeated calls accumulate.
        RuleRunnerConfig.totallyIgnoredRules.addAll(rulesToIgnore)
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE,
            eventProperties = AmplitudeEventProps(userIgnore = rulesToIgnore),
        )
    }

    /**
     *Reset ignored rules back to default
     * that are set during [ignoreExperimental], [ignoreRules] and [ignoreByViewIdResourceName].
     */
    override fun resetIgnoredRules() = apply {
        // Also removes entries added by ignoreExperimental, since they share this set.
        RuleRunnerConfig.totallyIgnoredRules.clear()
        RuleRunnerConfig.ignoreByViewIdResourceName.clear()
        AnalyticsService.sendEvent(AmplitudeEventType.RULE_RESET_IGNORED_RULES)
    }

    public fun setInstrumentation(instrumentation: Instrumentation) {
        scanUtil.instrumentation = instrumentation
    }

    /**
     * Starts a scan. You will
     * be provided with a [ScanResultHandler] that can be used to save the results to your
     * local storage or upload them to your Axe Dev Tools Dashboard account.
     */
    public fun scan(): ScanResultHandler? =
        try {
            // Any Throwable, Errors included, is logged and turned into null, so callers must
            // handle a null handler.
            scanUtil.scan(dashboardUtil)
        } catch (t: Throwable) {
            // Unexpected failure: log it and return no result.
            AxeLogger.uncaughtExceptionWhileScanning(t)
            null
        }
}
