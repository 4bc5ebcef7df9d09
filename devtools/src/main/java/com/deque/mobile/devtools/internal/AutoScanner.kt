package com.deque.mobile.devtools.internal

import android.app.UiAutomation
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.deque.axe.android.AxeMetaData
import com.deque.axe.android.AxeScanData
import com.deque.mobile.devtools.mlkit.MlKitOcrEngine
import com.deque.networking.AxeLogger
import com.deque.networking.utils.AxeNodeInfoHierarchyParser
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * The facade for the automatic accessibility scanning subsystem.
 *
 * This class orchestrates the entire automatic scan flow:
 * 1. Listens for accessibility events (TYPE_WINDOW_CONTENT_CHANGED) of the target package
 *    and turns them into scan requests.
 * 2. Manages a Kotlin Flow that debounces incoming requests by 300 ms.
 *    The bounded buffer drops the oldest requests when it overflows.
 * 3. Launches the scan task on the default dispatcher.
 * 4. Uses an AtomicBoolean so that only one scan runs at a time.
 * 5. Builds the accessibility node tree with [AxNodeTreeBuilder], passing a [ScanRecord]
 *    that tracks duplicate screens.
 * 6. Compiles a [AxeScanData] object with metadata, screenshot and recognized text and stores it through
 *      [AxeNodeInfoHierarchyParser.convertToJsonAndStore]
 */
internal class AutoScanner(
    private val coroutineScope: CoroutineScope,
    private val instrumentationProvider: AndroidInstrumentationProvider,
    private val projectId: String?,
    private val packageName: String?
) {

    /**
     * With extra buffer capacity and DROP_OLDEST, tryEmit never suspends and always succeeds.
     * Debouncing then keeps only the last request in a 300 ms burst.
     */
    @OptIn(FlowPreview::class)
    private val scanRequests = MutableSharedFlow<Unit>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val scanning = AtomicBoolean(false)
    private val jobs = CopyOnWriteArrayList<Job>()
    private val cache = ScanRecord()


    init {
        coroutineScope.launch {
            scanRequests
                .debounce(300.milliseconds)
                .collect {
                    // Only the caller that flips the flag from false to true starts a scan.
                    // Requests arriving while a scan runs are dropped, not queued.
                    if (scanning.compareAndSet(false, true)) {
                        Log.i("Auto Scan", "Started data collection")
                        val job = launch(Dispatchers.Default) {
                            runScan()
                        }
                        jobs.add(job)
                    }
                }
        }
    }

    fun startListening() {
        val listener = UiAutomation.OnAccessibilityEventListener { event -> handleEvent(event) }
        instrumentationProvider.setAccessibilityListener(listener)
        Log.i("Auto Scan", "Listener set")
    }

    private fun handleEvent(event: AccessibilityEvent) {
        Log.i("Auto Scan","Event package name: ${event.packageName}")
        Log.i("Auto Scan","Context package name: $packageName")
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return
        }

        val eventPackageName = event.packageName
        // A substring match, so any event package containing packageName passes. A null
        // packageName accepts every package.
        if (packageName != null && (eventPackageName == null || !eventPackageName.contains(packageName))) {
            return
        }

        // This early filter keeps the buffer from filling during a scan. The compareAndSet in the
        // collector is what actually prevents overlapping scans.
        if (!scanning.get()) {
            Log.i("Auto Scan","Event sent")
            scanRequests.tryEmit(Unit)
        }
    }

    internal suspend fun runScan() {

        val uiAutomation = instrumentationProvider.instrumentation.uiAutomation
        var root = uiAutomation.rootInActiveWindow

        if (root == null) {
            AxeLogger.nodeInfoIsNull()
            scanning.set(false)
            return
        }

        val rootPackageName = root.packageName
        if (packageName != null && (rootPackageName == null || !rootPackageName.contains(packageName))) {
            scanning.set(false)
            return
        }

        val scanCaptureData = instrumentationProvider.captureScreen()
        val screenshotBase64 = scanCaptureData?.toBase64Jpeg()
        val bitmap = instrumentationProvider.bitmap
        val deviceMetaData = instrumentationProvider.getDeviceMetrics()

        val tree = try {
            AxNodeTreeBuilder().buildTree(root, instrumentationProvider.instrumentation, cache)
        } catch (_: Exception) {
            AxeLogger.nodeInfoIsNull()
            scanning.set(false)
            return
        }

        // A null tree with cache.dirty set means the screen matched a known fingerprint. Otherwise
        // nothing was collected.
        if (tree == null) {
            if (cache.dirty) {
                Log.i("Auto Scan", "Scan is a duplicate")
            } else {
                Log.i("Auto Scan", "Scan is null")
            }
            scanning.set(false)
            return
        }

        // The flag is cleared before OCR and storage, so the next scan may start while this one is
        // still storing. Every early return above also clears it; missing one would block all
        // later scans.
        scanning.set(false)

        val axeMetaData = AxeMetaData(
            pkg = root.packageName?.toString(),
            screenTitle = root.window?.title?.toString() ?: "No Screen Title Available",
            createdTimestamp = System.currentTimeMillis()
        )

        // The call is awaited at once, so runScan suspends until recognition finishes.
        val axeTextRecognition = coroutineScope.async(Dispatchers.Default) {
            MlKitOcrEngine.recognizeText(bitmap)
        }.await()

        val axeScanData = AxeScanData(deviceMetaData, axeMetaData, screenshotBase64, tree, axeTextRecognition, projectId)
        Log.i("Auto Scan", "Scan data built")
        val jsonParser = AxeNodeInfoHierarchyParser()
        jsonParser.convertToJsonAndStore(axeScanData)
        Log.i("Auto Scan", "Json conversion complete")
    }

    suspend fun stopListening() {
        Log.i("Auto Scan", "Cancellation called")
        // Removing the listener first stops new requests; the join then waits for scans already
        // launched.
        instrumentationProvider.setAccessibilityListener(null)
        Log.i("Auto Scan", "Cancelled listener")
        val launched = jobs.toList()
        launched.joinAll()
        Log.i("Auto Scan", "Jsons complete")
        // Only the joined jobs are removed; one launched meanwhile is joined by the next stop.
        jobs.removeAll(launched)
    }

}
