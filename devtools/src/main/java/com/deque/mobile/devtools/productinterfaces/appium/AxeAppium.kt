/*
 * Drives accessibility scans from an Appium session. It connects to a results backend, runs single
 * scans or processes the screen hierarchies captured by an auto scan, and can upload the results.
 * applySessionSettings is the only place that connects; startSession, scan and startAutoScan all
 * go through it. It records sessionMode, sessionSettings and uploadResults only after
 * authentication succeeds. scan and processAutoScanResults read that state to decide whether a
 * result may be uploaded, and both refuse to run unless dashboardUtil reports authentication.
 * endSession disconnects and restores the initial field values, so a new session, or a scan
 * carrying credentials, is needed before scanning again.
 */
package com.deque.mobile.devtools.productinterfaces.appium

import androidx.test.platform.app.InstrumentationRegistry

import com.deque.axe.android.Axe
import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeNetworkHandler
import com.deque.axe.android.AxeResult
import com.deque.axe.android.AxeRunner
import com.deque.axe.android.results.ScanReport
import com.deque.mobile.devtools.extensions.BitmapAxeImage
import com.deque.mobile.devtools.internal.AndroidInstrumentationProvider
import com.deque.mobile.devtools.internal.ScanController
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumAutoScanSettings
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumScanSettings
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumSessionSettings
import com.deque.mobile.devtools.utils.Authenticator
import com.deque.mobile.devtools.utils.DashboardUtil
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.models.HealthCheck
import com.deque.networking.models.auth.ApiKey
import com.deque.networking.session.AuthSession
import com.deque.networking.usageservice.UsageService
import com.deque.networking.usageservice.UsageServiceEvent
import com.deque.reports.AxeReportUtil

class AxeAppium : AxeAppiumInternal() {
    private val authenticator: Authenticator
    /**
     * Null while no session is connected; scan checks this to decide whether it must connect
     * first.
     */
    internal var sessionMode: AppiumSettings? = null
    private var sessionSettings: AxeAppiumSessionSettings? = null
    /**
     * Session-wide upload switch. It is reset to true whenever a session is torn down or
     * re-applied, and the new value is committed only after authentication.
     */
    private var uploadResults = true
    override val dashboardUtil: DashboardUtil

    init {
        val usageService = UsageService()
        authenticator = Authenticator(usageService)
        // The lambda reads uploadResults on each call, so DashboardUtil sees later changes made by
        // applySessionSettings and endSession, not the value at construction.
        dashboardUtil = DashboardUtil(ResultsDashboard(), usageService, DevHubHandlerLookup(this), { uploadResults })
    }

    /**
     * The message is fixed; connection or authentication failures surface as exceptions thrown by
     * applySessionSettings.
     */
    fun startSession(settings: AxeAppiumSessionSettings): AxeAppiumSessionResponse {
        applySessionSettings(settings)
        return AxeAppiumSessionResponse("Authentication successful")
    }

    fun endSession() {
        dashboardUtil.disconnect()
        sessionMode = null
        uploadResults = true
        sessionSettings = null
    }

    fun scan(settings: AxeAppiumScanSettings): AxeAppiumScanResponse {
        // Re-apply the session when none is established or the scan supplies an API key or an
        // access token. When the scan's credentials match the established session, routing
        // fields (`axeAccountURL` / `projectId` / `axeServiceUrl` / `axeUploadResults`) that the
        // scan omits are inherited from the established session.
        if (sessionMode == null || settings.session.apiKey != null || settings.session.accessToken != null) {
            // Example: a session established with apiKey k and projectId p, then a scan with
            // apiKey k and no projectId, gives inheritedKeys [projectId] and re-applies the
            // session with projectId p.
            val incoming = settings.session
            // Matching credentials still cause a full re-apply, with a disconnect and reconnect;
            // only routing fields are inherited. With no established settings, the elvis branch
            // applies the scan's settings directly.
            sessionSettings?.let { established ->
                if (incoming.apiKey == established.apiKey &&
                    incoming.licenseKey == established.licenseKey &&
                    incoming.accessToken == established.accessToken
                ) {
                    val inheritedKeys = listOfNotNull(
                        "axeAccountURL".takeIf { incoming.accountUrl == null && established.accountUrl != null },
                        "projectId".takeIf { incoming.projectId == null && established.projectId != null },
                        "axeServiceUrl".takeIf { incoming.serviceUrl == null && established.serviceUrl != null },
                        "axeUploadResults".takeIf { incoming.uploadResults == null && established.uploadResults != null }
                    )
                    if (inheritedKeys.isNotEmpty()) {
                        AxeLogger.scanInheritedSessionRouting(inheritedKeys)
                        applySessionSettings(
                            incoming.copy(
                                projectId = incoming.projectId ?: established.projectId,
                                accountUrl = incoming.accountUrl ?: established.accountUrl,
                                serviceUrl = incoming.serviceUrl ?: established.serviceUrl,
                                uploadResults = incoming.uploadResults ?: established.uploadResults
                            )
                        )
                        // Leaves the let block with Unit, which is non-null, so the elvis fallback
                        // does not run and the session is not applied twice.
                        return@let
                    }
                }
                // Reached when the credentials differ or nothing needs inheriting; the scan's
                // settings are applied exactly as given.
                applySessionSettings(incoming)
            } ?: applySessionSettings(incoming)
        }

        // A projectId-scoped session with uploading enabled does not accept local-only scans.
        if (uploadResults && !settings.uploadToDashboard && sessionMode?.isEnabled() == true) {
            // Thrown before the scan name, tags or ignored rules change, so a rejected scan leaves
            // the previous configuration in place.
            throw IllegalStateException(
                "The uploadToDashboard is set to false and projectId is set. " +
                    "Scan should be uploaded to show up in Axe Developer Hub."
            )
        }

        if (dashboardUtil.isAuthenticated) {
            // Axe.scanName and Axe.tags are global, so they stay set after this scan until the
            // next scan or tearDown. Missing values become an empty name and an empty set.
            Axe.scanName = settings.scanName ?: ""
            Axe.tags = settings.tags ?: setOf()
            // Ignored rules are set per scan too: those of an earlier scan are dropped first.
            scanController.ruleRunnerConfig.ignoredRules.clear()
            // An empty list counts as no ignored rules and sends no analytics event.
            settings.ignoreRules?.takeIf { it.isNotEmpty() }?.let { rules ->
                val ruleNames = ScanController.toRuleNames(rules)
                scanController.ruleRunnerConfig.ignoredRules.addAll(ruleNames)
                AnalyticsService.sendEvent(
                    AmplitudeEventType.RULE_IGNORE,
                    eventProperties = AmplitudeEventProps(ignoredRules = rules)
                )
            }
            // Experimental rules are added on top of any ignored rules set above.
            if (settings.ignoreExperimental) {
                scanController.ruleRunnerConfig.axeRuleClasses.keys.forEach { ruleName ->
                    if (ruleName.isExperimental) {
                        scanController.ruleRunnerConfig.ignoredRules.add(ruleName)
                    }
                }
            }
            // Catching Throwable turns any scan failure, errors included, into null. After the
            // cause is logged, that null becomes the generic exception below.
            val scanResultHandler = try {
                scanController.runScan(dashboardUtil, "Appium")
            } catch (e: Throwable) {
                AxeLogger.uncaughtExceptionWhileScanning(e)
                null
            }

            return if (scanResultHandler != null) {
                // Upload only when both the session and this scan allow it and the session
                // mode permits uploads.
                val shouldUpload = uploadResults && settings.uploadToDashboard &&
                    (sessionMode?.isAllowed() ?: true)
                if (uploadResults && settings.uploadToDashboard && !shouldUpload) {
                    // The session mode does not permit uploads, so the scan stays local.
                    AxeLogger.uploadSkippedForAccessTokenSession()
                }
                AxeAppiumScanResponse(
                    scanResultHandler.serializedResult.toJSON(false),
                    if (shouldUpload) {
                        // A result key is returned only when an upload was performed; local-only
                        // scans return null.
                        scanResultHandler.uploadToDashboard().axeDevToolsResultKey
                    } else {
                        null
                    }
                )
            } else {
                throw IllegalStateException(
                    "Something went wrong with the scan, please check the logcat for more details."
                )
            }
        } else {
            throw IllegalStateException("User is not authenticated")
        }
    }

    fun startAutoScan(settings: AxeAppiumAutoScanSettings, contextPackageName: String?): AxeAppiumSessionResponse {
        // Connects first, so a failed login throws before any stored hierarchy files are deleted.
        applySessionSettings(settings.session)
        uploadAutoScanResults = settings.uploadResults
        // Clears the hierarchy files of earlier runs, so processAutoScanResults covers only this
        // auto scan.
        hierarchyParser.removeHierarchyJSONs()
        scanController.startAutoScan(contextPackageName)
        // Set only after the controller has started; pauseAutoScan and resumeAutoScan refuse to
        // run while it is false.
        autoScanActive = true
        return AxeAppiumSessionResponse(message = "Auto scan started")
    }

    @Suppress("detekt:TooGenericExceptionCaught")
    fun processAutoScanResults(): AxeAppiumAutoScanResultsResponse {
        if (dashboardUtil.isAuthenticated) {
            val config = AxeConf()
            val axeResults = arrayListOf<AxeResult>()
            val scanReport = ScanReport()
            var processedCount = 0
            var failedCount = 0
            // Each stored file is scanned on its own. A file that returns null from
            // convertFromJson or throws while running counts toward failedCount, and the loop goes
            // on.
            hierarchyParser.storedHierarchyJSONFiles().forEach { file ->
                val axeResult: AxeResult? = runCatching {
                    hierarchyParser.convertFromJson(file.readText())?.let { axNodeInfoSummary ->
                        val axeRunner = AxeRunner(axNodeInfoSummary, config)
                        val axeImage = axNodeInfoSummary.screenshot?.let { BitmapAxeImage(it) }
                        axeRunner.run(axeImage)
                    }
                }.onFailure { exception -> AxeLogger.uncaughtExceptionWhileScanning(exception) }.getOrNull()
                if (axeResult != null) {
                    axeResults.add(axeResult)
                    val scanSummary = axeResult.toScanSummary()
                    scanReport.addScanSummary(scanSummary)
                    processedCount += 1
                } else {
                    failedCount += 1
                }
            }
            // Report files are written to the hierarchy storage directory only when at least one
            // file produced a result.
            val generatedReportFiles = if (axeResults.isNotEmpty()) {
                AxeReportUtil.generateReport(
                    destinationFileName = "axe_appium_android_report",
                    scanResults = axeResults,
                    outputDirectory = hierarchyParser.storageDirectory
                )
            } else {
                emptyList()
            }
            val response = AxeAppiumAutoScanResultsResponse(
                dataDirectory = hierarchyParser.storageDirectory.absolutePath,
                processedCount = processedCount,
                failedCount = failedCount,
                summary = scanReport.toReport(),
                reportFiles = generatedReportFiles,
                axeResults = axeResults
            )
            // Upload is tried only when it is enabled for the auto scan and there is something to
            // send; otherwise uploadStatus stays skipped.
            if (uploadAutoScanResults && axeResults.isNotEmpty()) {
                // A session mode that does not permit uploads keeps the results local.
                if (sessionMode != null && !sessionMode!!.isAllowed()) {
                    AxeLogger.uploadSkippedForAccessTokenSession()
                    // Returns with uploadStatus still at its skipped default.
                    return response
                }
                // With no session mode, or a mode without a network handler, enabled uploads throw
                // instead of being skipped.
                val networkHandler = sessionMode?.networkHandler
                    ?: throw IllegalStateException("Uploading results requires a projectId-scoped session.")
                val uploadResult = networkHandler.postResultsBundle(axeResults)
                uploadResult.onSuccess { response.uploadStatus = AxeAppiumAutoScanResultsResponse.UPLOAD_OK }
                uploadResult.onFailure { uploadFailure ->
                    AxeLogger.batchUploadFailure(uploadFailure)
                    response.uploadStatus = AxeAppiumAutoScanResultsResponse.UPLOAD_FAILED
                    // Only the message of an IllegalStateException is passed to the caller; other
                    // failures get the generic text.
                    val uploadError = uploadFailure.message?.takeIf { uploadFailure is IllegalStateException }
                        ?: "Auto scan results were processed but could not be uploaded to Axe Developer Hub. See the logcat for more details."
                    response.uploadError = uploadError
                }
            }
            return response
        } else {
            throw IllegalStateException("User is not authenticated")
        }
    }

    @Suppress("CyclomaticComplexMethod")
    private fun applySessionSettings(session: AxeAppiumSessionSettings) {
        // Missing credentials become empty strings and uploading defaults to on, so the branches
        // below test for emptiness rather than null.
        val apiKey = session.apiKey.orEmpty()
        val accessToken = session.accessToken.orEmpty()
        val projectId = session.projectId.orEmpty()
        val accountUrl = session.accountUrl.orEmpty()
        val serviceUrl = session.serviceUrl ?: "https://mobile-backend.example"
        val uploadResultsEnabled = session.uploadResults ?: true

        // Tears down any previous connection first. If authentication then fails, sessionMode
        // stays null and uploadResults stays true.
        dashboardUtil.disconnect()
        sessionMode = null
        uploadResults = true

        // Branch order sets precedence: an access token wins over an account URL, which wins over
        // a projectId, and a plain API key is the fallback. Example: with accessToken and
        // projectId both set, the access-token branch runs and projectId is ignored.
        val newSessionMode = when {
            accessToken.isNotEmpty() -> {
                // Access-token session against the account URL, or the default platform URL.
                val normalizedPlatformUrl = accountUrl.ifEmpty { "https://platform.example" }
                AuthSession.connectWithAccessToken(accessToken, normalizedPlatformUrl)
                AppiumNoScreenshotSettings.instance
            }
            accountUrl.isNotEmpty() -> {
                // require throws IllegalArgumentException when uploading is on, which is the
                // default, and projectId is blank.
                require(!uploadResultsEnabled || projectId.isNotBlank()) {
                    "Uploading results requires a 'projectId'. " +
                        "Please provide your project ID from Axe Developer Hub, " +
                        "or turn off result uploading to scan locally."
                }
                val networkHandler = authenticator.authenticate(apiKey, projectId, accountUrl)
                    ?: throw IllegalStateException(
                        "Authentication failed, please check the logcat for more details."
                    )
                // Without a projectId only local scans are possible, so the disabled mode is
                // chosen.
                if (projectId.isEmpty()) {
                    AppiumDisabledSettings.instance
                } else {
                    DevHubHandler(networkHandler)
                }
            }
            projectId.isNotEmpty() -> {
                val networkHandler = AxeNetworkHandler(projectId = projectId)
                networkHandler.authenticate(apiKey = apiKey, baseUrl = serviceUrl)
                dashboardUtil.login(apiKey, projectId, serviceUrl)
                ReadyDevHubHandler(networkHandler)
            }
            else -> {
                // Checks the service URL, authorizes with the API key and logs in, then records
                // login events for analytics and usage.
                HealthCheck.checkDbUrl(serviceUrl)
                dashboardUtil.authorizeServer(ApiKey(apiKey), serviceUrl)
                dashboardUtil.login()
                AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_API_KEY)
                dashboardUtil.usageService.sendEvent(UsageServiceEvent.LOGIN)
                AppiumDefaultSettings.instance
            }
        }

        // Whatever branch ran, its result is committed only if DashboardUtil reports
        // authentication; otherwise the exception below leaves no session mode.
        if (dashboardUtil.isAuthenticated) {
            sessionMode = newSessionMode
            sessionSettings = session
            uploadResults = uploadResultsEnabled
            scanController.environment = AndroidInstrumentationProvider(
                InstrumentationRegistry.getInstrumentation(),
                scanController.ruleRunnerConfig
            )
            // The scan cache session is started against the external file of the newly created
            // environment.
            scanController.scanCacheProcessor.startSession(scanController.environment!!.externalFile)
        } else {
            throw IllegalStateException("Authentication failed, please check the logcat for more details.")
        }
    }
}
