/*
 * Base instrumentation runner that, when the "axeAutoScanMode" argument reads "true", wraps the
 * whole test run in an accessibility auto scan. onCreate keeps a full copy of the arguments in
 * axeArguments, strips the credential keys from the bundle it passes on, and points the framework
 * at AxeRunnerBuilder. onStart has the subclass configure authentication, wires an
 * AndroidInstrumentationProvider into the shared AxeAutoScan.scanCache controller, and starts
 * first its session and then the auto scan. finish stops the scan and resets global Axe state.
 * Both later steps depend on autoScanMode and axeAutoScan, which only onCreate sets.
 */
package com.deque.mobile.devtools

import android.os.Bundle
import android.util.Log
import androidx.test.runner.AndroidJUnitRunner
import androidx.test.uiautomator.UiDevice
import com.deque.axe.android.Axe
import com.deque.mobile.devtools.internal.AndroidInstrumentationProvider
import com.deque.mobile.devtools.mlkit.MlKitOcrEngine
import com.deque.mobile.devtools.productinterfaces.AxeAutoScan
import com.deque.mobile.devtools.productinterfaces.DevToolsAutoScan

abstract class AxeBaseTestRunner : AndroidJUnitRunner() {

    /**
     * False until onCreate reads the argument; while it is false, onStart and finish skip every
     * auto scan step.
     */
    private var autoScanMode = false
    private lateinit var axeAutoScan: DevToolsAutoScan
    /**
     * Holds every argument, credentials included, after they are removed from the bundle; it is
     * public and settable, so it can be filled without onCreate.
     */
    lateinit var axeArguments: Bundle

    override fun onCreate(arguments: Bundle?) {
        (arguments ?: Bundle()).also {
            // The copy is taken before the keys are removed, so axeArguments keeps them while the
            // bundle passed to super does not.
            axeArguments = it.deepCopy()
            // Only "true", in any case, enables auto scan; a missing bundle or key leaves it off.
            autoScanMode = axeArguments.getString("axeAutoScanMode", "false").toBoolean()

            // remove secrets after set up
            arguments?.apply {
                // The mode key itself stays in the bundle; only these five keys are dropped.
                remove("axeMobileApiKey")
                remove("axeOfflineLicenseKey")
                remove("axeProjectId")
                remove("axeServerUrl")
                remove("axeAccountUrl")
            }

            if(autoScanMode) {
                // Makes the test framework build tests through AxeRunnerBuilder.
                arguments?.putString("runnerBuilder", AxeRunnerBuilder::class.java.name)

                // axeAutoScan is only initialized here; onStart and finish touch it only in auto
                // scan mode.
                axeAutoScan = DevToolsAutoScan()
            }
        }
        // Super receives the trimmed bundle, with runnerBuilder added in auto scan mode, or null
        // when no bundle was given.
        super.onCreate(arguments)
    }

    /**
     * Called only from onStart in auto scan mode, with the instance made in onCreate; if its
     * scanner does not then report isAuthenticated, onStart throws.
     */
    abstract fun configureAuthentication(autoScan: DevToolsAutoScan)

    /**
     * Sets up and starts the auto scan before the tests are run.
     */
    override fun onStart() {
        if(autoScanMode) {
            try {
                UiDevice.getInstance(this)

               // Authentication must be configured before the isAuthenticated check below.
               configureAuthentication(axeAutoScan)
                val scanController = AxeAutoScan.scanCache

                val environmentProvider = AndroidInstrumentationProvider(
                        this, scanController.ruleRunnerConfig)
                // The environment is set before startSession, which uses its external file.
                scanController.environment = environmentProvider
                scanController.scanCacheProcessor.startSession(environmentProvider.externalFile)

                // The package name of the app under test.
                val packageName = targetContext.packageName.takeIf {
                    // When the target is this library's default test package, startAutoScan gets
                    // null in place of a name.
                    it != "com.deque.mobile.devtools.test" // ignore default package
                }

                if(axeAutoScan.scanner.isAuthenticated) {
                    scanController.startAutoScan(packageName)
                } else {
                    throw IllegalStateException("User is not authenticated")
                }
            } catch (e: Exception) {
                Log.e("AxeDevToolsTestRunner", "Could not start auto scan. Reason: ${e.localizedMessage}", e)
                // Rethrown so the run stops before super.onStart and no tests run without a scan.
                throw e
            }
        }

        super.onStart()
    }

    /**
     * Stops the auto scan and clears the scan state.
     */
    override fun finish(resultCode: Int, results: Bundle?) {
        if(autoScanMode) {
            AxeAutoScan.scanCache.stopAutoScan()
            // Global tags and name are cleared so a later run does not inherit them.
            Axe.tags = emptySet()
            Axe.scanName = null
            // Closes the shared text recognizer; the next recognizeText call builds a new one.
            MlKitOcrEngine.tearDown()
        }

        super.finish(resultCode, results)
    }
}
