// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android

import android.os.Build
import com.deque.axe.android.accessibilitynodeutils.AndroidElementRole
import com.deque.axe.android.accessibilitynodeutils.AxeAction
import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.wrappers.AxeRect
import com.deque.axe.android.wrappers.TextBoundsInScreen
import java.io.File

class AxeDevice(
    val density: Float,
    val deviceName: String,
    val osVersion: String,
    val screenHeight: Int,
    val screenWidth: Int,
) {
    val apiLevel: Int = Build.VERSION.SDK_INT
}

class AxeConf {
    /** A set, so a rule class added on every scan still runs once per view. */
    val customRules: MutableSet<Class<*>> = LinkedHashSet()
}

class AxeContext(val axeView: AxeView, val axeDevice: AxeDevice?, val screenshot: AxeImage?) {
    /** Set by [Axe.run] for rules that ask the device, such as the orientation rule. */
    var instrumentationProvider: InstrumentationProvider? = null
}

class AxeMetaData(val pkg: String?, val screenTitle: String, val createdTimestamp: Long)

/** One accessibility node as the library reads it from the device. */
class AxeNodeInfo(
    val androidId: String,
    val actionList: List<AxeAction>,
    val boundsInScreen: AxeRect,
    val childCount: Int,
    val className: String?,
    val contentDescription: String?,
    val hintText: String?,
    val isCheckable: Boolean,
    val isChecked: Boolean,
    val isClickable: Boolean,
    val isEnabled: Boolean,
    val isFocusable: Boolean,
    val isEditable: Boolean,
    val isHeading: Boolean,
    val isImportantForAccessibility: Boolean,
    val isInternal: Boolean,
    val isLongClickable: Boolean,
    val isScreenReaderFocusable: Boolean,
    val isSelected: Boolean,
    val isTextEntryKey: Boolean,
    val isVisibleToUser: Boolean,
    val nodeHash: Int,
    val packageName: String?,
    val paneTitle: String?,
    val oldRangeCurrent: Float?,
    val oldRangeMax: Float?,
    val oldRangeMin: Float?,
    val role: AndroidElementRole,
    val roleDescription: String?,
    val rootId: String,
    val stateDescription: String?,
    val text: String?,
    val tooltipText: String?,
    val viewIdResourceName: String?,
    val windowTitle: String?,
) {
    var childIds: List<String> = emptyList()
    var labeledById: String? = null
    var labelForId: String? = null
    var parentId: String? = null
}

/** The node the tree was built from. */
fun Map<String, AxeNodeInfo>.getRoot(): AxeNodeInfo? = values.firstOrNull { it.androidId == it.rootId }

/** What an auto scan stores for one screen. */
class AxeScanData(
    val deviceMetaData: AxeDevice,
    val axeMetaData: AxeMetaData,
    val screenshot: String?,
    val tree: Map<String, AxeNodeInfo>,
    val textRecognition: List<TextBoundsInScreen>,
    val projectId: String?,
)

/** The device side of a scan. */
interface InstrumentationProvider {
    val externalFile: File
        get() = File("")

    fun checkCanRotateScreen(): Boolean?
    fun getAxeView(device: AxeDevice): AxeView? = null
    fun getDeviceMetrics(): AxeDevice = AxeDevice(1f, "", "", 0, 0)
    fun setInstrumentationListeners(listeners: Any?) {}
    fun takeAndProcessScreenshot(): AxeImage? = null
    fun takeScreenshot(): AxeImage? = null
}
