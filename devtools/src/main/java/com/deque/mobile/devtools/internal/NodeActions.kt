package com.deque.mobile.devtools.internal

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal object NodeActions {
    /**
     * Checks if a node has an action with the specified ID.
     *
     * @param node The AccessibilityNodeInfoCompat to check
     * @param actionId The ID of the action to check for
     * @return true if the node has the specified action, false otherwise
     */
    fun hasAction(
        node: AccessibilityNodeInfoCompat,
        actionId: Int,
    ): Boolean {
        // The first matching ID returns true, so duplicate IDs are harmless. An empty action list
        // gives false.
        val actions = node.actionList
        var i = 0
        val size = actions.size
        while (i < size) {
            val action = actions[i]
            if (action.id == actionId) return true
            i++
        }
        return false
    }
}
