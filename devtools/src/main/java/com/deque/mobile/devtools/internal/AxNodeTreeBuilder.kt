/*
 * Converts an accessibility node tree into a map of AxeNodeInfo records keyed by generated node
 * id. buildTree first gets a set of ids from TrimmedNodeScanner, which convertNode later uses to
 * set isInternal, and returns null if the scan record is dirty. convertNode then walks depth first
 * from the root, following child, labeledBy, labelFor and parent links. It stores each node before
 * following its links, so a node reached again ends the walk early.
 */
package com.deque.mobile.devtools.internal

import android.app.Instrumentation
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.deque.axe.android.AxeNodeInfo
import com.deque.axe.android.accessibilitynodeutils.AxeAction

internal class AxNodeTreeBuilder {
    /**
     * Keeps insertion order: the first entry is the root, then each node in the order the walk
     * first reaches it.
     */
    private val nodeInfoById: LinkedHashMap<String, AxeNodeInfo> = LinkedHashMap()
    /**
     * Set by the first node converted and copied into every record's rootId.
     */
    private var rootId: String? = null
    /**
     * Assigned in buildTree before convertNode runs; reading it earlier throws.
     */
    private lateinit var trimmedNodeIds: HashSet<String>

    suspend fun buildTree(
        root: AccessibilityNodeInfo,
        instrumentation: Instrumentation,
        activeScanRecord: ScanRecord?
    ): Map<String, AxeNodeInfo>? {
        trimmedNodeIds = TrimmedNodeScanner(activeScanRecord).performScan(instrumentation)
        // Don't return incomplete results for a dirty record
        if (activeScanRecord != null && activeScanRecord.dirty) {
            return null
        }
        val node = AccessibilityNodeInfoCompat.wrap(root)
        convertNode(node)
        // Returns the builder's own map, not a copy.
        return nodeInfoById
    }

    private fun convertNode(
        node: AccessibilityNodeInfoCompat
    ): String {
        val rectConverted = AxeNodeHelperUtil.convertBoundsToAxeRect(node)
        val nodeHash = node.hashCode()
        val nodeId = AxeNodeHelperUtil.generateId(node, nodeHash, rectConverted)
        // Records are stored before their links are followed, so a node met again through a
        // parent, child or label link returns here. For example, with root R and child C, C's
        // parent link reaches R, which is already stored, so the walk stops instead of looping.
        if (nodeInfoById.containsKey(nodeId)) {
            return nodeId
        }
        val actionList = mutableListOf<AxeAction>()
        node.actionList.forEach {
            // Known actions map one to one; any other action counts as CUSTOM_ACTION only if it
            // has a label, and unlabeled ones are dropped.
            val converted = when (it) {
                AccessibilityActionCompat.ACTION_ACCESSIBILITY_FOCUS -> AxeAction.ACCESSIBILITY_FOCUSABLE
                AccessibilityActionCompat.ACTION_CLICK -> AxeAction.CLICK
                AccessibilityActionCompat.ACTION_LONG_CLICK -> AxeAction.LONG_CLICK
                AccessibilityActionCompat.ACTION_SCROLL_FORWARD -> AxeAction.SCROLL_FORWARD
                AccessibilityActionCompat.ACTION_SCROLL_BACKWARD -> AxeAction.SCROLL_BACKWARD
                AccessibilityActionCompat.ACTION_SCROLL_RIGHT -> AxeAction.SCROLL_RIGHT
                AccessibilityActionCompat.ACTION_SCROLL_LEFT -> AxeAction.SCROLL_LEFT
                AccessibilityActionCompat.ACTION_SCROLL_UP -> AxeAction.SCROLL_UP
                AccessibilityActionCompat.ACTION_SCROLL_DOWN -> AxeAction.SCROLL_DOWN
                AccessibilityActionCompat.ACTION_SET_PROGRESS -> AxeAction.SET_PROGRESS
                AccessibilityActionCompat.ACTION_FOCUS -> AxeAction.ACTION_FOCUS
                else -> if (it.label != null) { AxeAction.CUSTOM_ACTION } else { null }
            }
            converted?.let { actionList.add(it) }
        }

        // For rootId below, the first call, made on the buildTree root, records its own id, and
        // every later node reuses it.
        val info = AxeNodeInfo(
            androidId = nodeId,
            actionList = actionList,
            boundsInScreen = rectConverted,
            childCount = node.childCount,
            className = node.className?.toString(),
            contentDescription = node.contentDescription?.toString(),
            hintText = node.hintText?.toString(),
            isCheckable = node.isCheckable,
            isChecked = node.isChecked,
            isClickable = node.isClickable,
            isEnabled = node.isEnabled,
            isFocusable = node.isFocusable,
            isEditable = node.isEditable,
            isHeading = node.isHeading,
            isImportantForAccessibility = node.isImportantForAccessibility,
            isInternal = trimmedNodeIds.contains(nodeId),
            isLongClickable = node.isLongClickable,
            isScreenReaderFocusable = node.isScreenReaderFocusable,
            isSelected = node.isSelected,
            isTextEntryKey = node.isTextEntryKey,
            isVisibleToUser = node.isVisibleToUser,
            nodeHash = nodeHash,
            packageName = node.packageName?.toString(),
            paneTitle = node.paneTitle?.toString(),
            oldRangeCurrent = node.rangeInfo?.current,
            oldRangeMax = node.rangeInfo?.max,
            oldRangeMin = node.rangeInfo?.min,
            role = node.resolveRole(),
            roleDescription = node.roleDescription?.toString(),
            rootId = rootId ?: nodeId.also { rootId = nodeId },
            stateDescription = node.stateDescription?.toString(),
            text = node.text?.toString(),
            tooltipText = node.tooltipText?.toString(),
            viewIdResourceName = node.viewIdResourceName,
            windowTitle = node.window?.title?.toString(),
        )
        // Must come before the recursive calls below so the early return above can catch revisits.
        nodeInfoById[nodeId] = info
        val children = mutableListOf<String>()
        for (index in 0 until node.childCount) {
            // Null children are skipped, so childIds can be shorter than childCount.
            node.getChild(index)?.let { children.add(convertNode(it)) }
        }
        info.childIds = children
        info.labeledById = node.labeledBy?.let { convertNode(it) }
        info.labelForId = node.labelFor?.let { convertNode(it) }
        // Converting the starting root's parent also adds its ancestors and their other children
        // to the map.
        info.parentId = node.parent?.let { convertNode(it) }
        return nodeId
    }
}
