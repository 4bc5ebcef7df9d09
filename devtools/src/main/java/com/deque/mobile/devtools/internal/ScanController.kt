/*
 * Drives accessibility scans. It loads a rule runner configuration, and on each scan it
 * revalidates authentication, captures the screen and view, runs axe, reports analytics and usage,
 * caches the result and wraps it in a ScanResultHandler. It also owns the coroutine scope and
 * AutoScanner for automatic scanning: startAutoScan creates them, triggerAutoScan resumes
 * listening and stopAutoScan cancels. The environment must be set before runScan or startAutoScan.
 */
package com.deque.mobile.devtools.internal

import com.deque.axe.android.Axe
import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeContext
import com.deque.axe.android.AxeRule
import com.deque.axe.android.conf.RuleRunnerConfig
import com.deque.axe.android.rules.AxeRuleName
import com.deque.mobile.devtools.ScanResultHandler
import com.deque.mobile.devtools.configs.DefaultRuleRunnerConfig
import com.deque.mobile.devtools.extensions.AxeLoggerImpl
import com.deque.mobile.devtools.utils.DashboardUtil
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.session.AuthSession
import com.deque.networking.usageservice.UsageServiceEvent
import com.deque.reports.ScanCacheProcessor
import java.util.ServiceLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking

class ScanController(val scanCacheProcessor: ScanCacheProcessor) {
    /**
     * Null until assigned; while it is null, runScan returns null and startAutoScan throws.
     */
    internal var environment: AndroidInstrumentationProvider? = null
    val customRuleClasses: ArrayList<Class<*>> = arrayListOf()
    val axeConf: AxeConf = AxeConf()
    val ruleRunnerConfig: RuleRunnerConfig
    internal var autoScanProcessor: AutoScanner? = null
    var coroutineScope: CoroutineScope? = null

    init {
        ruleRunnerConfig =
            try {
                // Takes the first RuleRunnerConfig registered on the classpath; if none is
                // registered, first() throws NoSuchElementException, which is logged and replaced
                // by DefaultRuleRunnerConfig.
                ServiceLoader.load(RuleRunnerConfig::class.java).first()
            } catch (e: Exception) {
                AxeLogger.unableToConfigureRuleRunner(e)
                DefaultRuleRunnerConfig()
            }
        AxeLogger.setLogger(AxeLoggerImpl())
        // Both objects then share one AxeConf, so custom rules added at scan time reach the rule
        // runner config.
        ruleRunnerConfig.axeConf = axeConf
    }

    internal fun runScan(
        dashboardUtil: DashboardUtil,
        scanType: String,
    ): ScanResultHandler? {
        // Blocks the calling thread until revalidation finishes, so the authentication check below
        // sees its outcome.
        runBlocking {
            AuthRevalidator().revalidate()
        }

        if (!dashboardUtil.isAuthenticated) {
            // The warning is logged only after terms are accepted; either way, no scan runs.
            if (dashboardUtil.dashboardService.isTermsAndConditionsAccepted) {
                AxeLogger.notAuthenticatedAtScan()
            }
            return null
        }

        val environment =
            environment ?: run {
                AxeLogger.instrumentationRegistryIsNull()
                return null
            }

        // The delay runs before the start time is taken, so the wait is excluded from the reported
        // elapsed time.
        runBlocking { OneSecondDelay().delayOneSecond() }

        // Converts to seconds as a Double; for example, 1500 ms becomes 1.5.
        val startTimeSeconds = System.currentTimeMillis() / 1000.0
        val screen = environment.captureScreen()

        if (customRuleClasses.isNotEmpty()) {
            AnalyticsService.sendEvent(
                AmplitudeEventType.RULE_CUSTOM,
                AmplitudeEventProps(ruleIds = customRuleClasses.map { it.simpleName }),
            )
            axeConf.customRules.addAll(customRuleClasses)
        }

        val deviceInfo = environment.getDeviceMetrics()
        // A null view ends the scan with null before any scan analytics are sent.
        val view = environment.getAxeView(deviceInfo) ?: return null
        // runCatching stops a constructor failure from propagating; the failure is logged and sent
        // as SCAN_CREATE_ERROR below.
        val contextResult = runCatching { AxeContext(view, deviceInfo, screen) }

        // Log and report a failure to build the scan context.
        contextResult.exceptionOrNull()?.let { cause ->
            AxeLogger.errorWhileCreatingAxeContext(Exception(cause))
            AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_CREATE_ERROR,
                AmplitudeEventProps(description = scanType, error = cause.message),
            )
        }
        // A failed context build returns null here, after it has been reported.
        val context: AxeContext = contextResult.getOrNull() ?: return null

        val result = Axe(
            axeConf,
            environment,
            ruleRunnerConfig,
        ).run(context, scanType, AuthSession.sessionId)

        // Sent even when axe returns null; for example, a start of 100.0 and an end of 102.5
        // report 2.5 seconds.
        AnalyticsService.sendEvent(
            AmplitudeEventType.SCAN_CREATE,
            AmplitudeEventProps(
                timeElapsed = System.currentTimeMillis() / 1000.0 - startTimeSeconds,
                description = scanType,
            ),
        )
        dashboardUtil.usageService.sendEvent(UsageServiceEvent.SCAN)
        // Only a non-null result is cached and wrapped; a null result returns null after analytics
        // and usage are sent.
        result?.let { scanCacheProcessor.addResultToCache(it) }
        val file = environment.externalFile
        return result?.let {
            ScanResultHandler(
                dashboardUtil.dashboardService,
                dashboardUtil.networkHandlerFactory(),
                it,
                file,
                dashboardUtil.uploadsEnabled(),
            )
        }
    }

    fun startAutoScan(description: String?) {
        // An active earlier session is stopped first, so its scope is cancelled before being
        // replaced.
        if (coroutineScope?.isActive == true) stopAutoScan()
        // SupervisorJob keeps one failing child from cancelling its siblings; Dispatchers.Main
        // runs scanner work on the main thread.
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        autoScanProcessor = AutoScanner(
            coroutineScope!!,
            environment!!,
            AuthSession.sessionId,
            description,
        ).also { it.startListening() }
    }

    fun addCustomRuleClasses(customClass: Class<out AxeRule>) {
        customRuleClasses.add(customClass)
    }

    /**
     * Blocks the caller until the pauser finishes.
     */
    fun pauseAutoScan() = runBlocking { AutoScanPauser(this@ScanController).pause() }

    fun triggerAutoScan() {
        coroutineScope?.let {
            // A cancelled scope means auto-scan was stopped; only startAutoScan can restart it.
            if (!it.isActive) return
            autoScanProcessor?.startListening()
        }
    }

    fun stopAutoScan() {
        runBlocking {
            // Listening stops before the scope is cancelled; the scope and scanner stay assigned,
            // so triggerAutoScan later returns early.
            autoScanProcessor?.stopListening()
        }

        coroutineScope?.cancel()
    }

    companion object {
        /**
         * Maps rule ids to AxeRuleName entries by className: unknown ids are dropped, and
         * duplicates collapse in the set, so [A, unknown, A] yields just {A}.
         */
        fun toRuleNames(list: List<String>): HashSet<AxeRuleName> {
            val result = HashSet<AxeRuleName>()
            for (ruleId in list) {
                var ret: AxeRuleName? = null
                for (rule in AxeRuleName.values()) {
                    if (rule.className == ruleId) {
                        ret = rule
                        break
                    }
                }
                if (ret != null) {
                    result.add(ret)
                }
            }
            return result
        }
    }
}
