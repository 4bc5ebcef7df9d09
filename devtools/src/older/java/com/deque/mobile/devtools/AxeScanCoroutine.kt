/*
 * Runs one accessibility scan over a captured view tree and screenshot. It returns null when no
 * session is authenticated or the tree has no root. It builds the node tree from the accessibility
 * root and runs text recognition on the screenshot. Both are wired into a scan state and a root
 * view. Axe then runs with a device description built from displayMetrics and Build, plus the
 * screenshot as the image.
 */
package com.deque.mobile.devtools

import android.graphics.Bitmap
import android.os.Build
import android.util.DisplayMetrics
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.deque.axe.android.Axe
import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeContext
import com.deque.axe.android.AxeDevice
import com.deque.axe.android.AxeResult
import com.deque.axe.android.AxeViewImpl
import com.deque.axe.android.getRoot
import com.deque.axe.android.state.ScanStateManagerImpl
import com.deque.mobile.devtools.extensions.BitmapAxeImage
import com.deque.mobile.devtools.internal.AxNodeTreeBuilder
import com.deque.mobile.devtools.mlkit.MlKitOcrEngine
import com.deque.networking.AxeLogger
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.session.AuthSession

internal class AxeScanCoroutine(
        private val runner: AppRunner,
        private val accessibilityRoot: AccessibilityNodeInfo,
        private val trimmedIds: HashSet<String>,
        private val screenshot: Bitmap,
        private val displayMetrics: DisplayMetrics,
        private val callback: () -> Boolean) {

    suspend fun scan(): AxeResult? {
        val session = AuthSession
        // return early if user cannot authenticate.
        if (!session.isAuthenticated && !ResultsDashboard().isAuthenticated) {
            AxeLogger.notAuthenticatedAtScan()
            return null
        }

        val axeConf = AxeConf()
        // This replaces any axeConf already on runner's shared config, so each scan starts from a
        // default AxeConf.
        runner.ruleRunnerConfig.axeConf = axeConf

        val nodeTreeBuilder = AxNodeTreeBuilder()
        nodeTreeBuilder.trimmedIds = trimmedIds
        nodeTreeBuilder.convertNode(AccessibilityNodeInfoCompat.wrap(accessibilityRoot))
        val nodeProvider = nodeTreeBuilder.nodes
        val rootNode = nodeProvider.getRoot() ?: return null.also {
            AxeLogger.nodeInfoIsNull()
        }

        // Text recognition on the screenshot, run on the IO dispatcher
        val textBlocks = MlKitOcrEngine.process(screenshot)

        val version = Build.VERSION.SDK_INT
        // The state manager gets the SDK level and the OCR text blocks, plus the same node
        // hierarchy the root view is built from.
        val scanStateManager = ScanStateManagerImpl(version, textBlocks).apply {
            hierarchyReference.axeNodeHierarchy = nodeProvider
        }
        val rootAxeView = AxeViewImpl(rootNode, ruleRunnerConfig = runner.ruleRunnerConfig, scanStateManager = scanStateManager)

        val axeContext =  AxeContext(rootAxeView, AxeDevice(
                displayMetrics.density, "${Build.MANUFACTURER} ${Build.MODEL}",
                "Android ${Build.VERSION.RELEASE} API Level $version",
                displayMetrics.heightPixels, displayMetrics.widthPixels), BitmapAxeImage(screenshot))

        val callbackAdapter = InstrumentationAdapter(callback)
        // Axe receives the same axeConf instance stored on ruleRunnerConfig above, and the scan is
        // labelled App.
        return Axe(axeConf, callbackAdapter, runner.ruleRunnerConfig).run(axeContext, "App")

    }
}
