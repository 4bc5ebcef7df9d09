package com.deque.mobile.devtools.internal;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Computes hash values for an accessibility tree.
 */
public final class AccessibilityTreeHasher {

    /**
     * Number of accessibility-relevant nodes visited.
     */
    public int matchedNodes;

    /**
     * Structural hash accumulated over the accessibility-relevant nodes.
     */
    public int structuralHash;

    /**
     * Content hash accumulated over the accessibility-relevant nodes.
     */
    public int contentHash;

    /**
     * Walks an Android AccessibilityNodeInfo tree and folds every node with
     * accessibility-relevant properties into the node count and both hashes.
     *
     * @param root The root node of the accessibility tree hierarchy
     * @param nodeIdCollector Invoked for every visited node
     */
    public void collectHashes(AccessibilityNodeInfo root, NodeIdCollector nodeIdCollector) {
        // Runs for every visited node, including nodes that are skipped for counting below.
        nodeIdCollector.invoke(root);

        // Filter nodes: only count nodes that have accessibility-relevant properties
        boolean hasAccessibilityProperties =
                root.getText() != null ||
                        root.getContentDescription() != null ||
                        root.isClickable() ||
                        root.isFocusable() ||
                        root.isLongClickable() ||
                        root.isEditable() ||
                        root.isScrollable() ||
                        root.getRangeInfo() != null ||
                        root.getHintText() != null ||  // For hint-only nodes
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (root.isHeading() || root.isScreenReaderFocusable() ||
                                root.getPaneTitle() != null)) ||  // Additional API 28+ fields
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && root.getStateDescription() != null);  // API 30+ field

        // Nodes without these properties leave the count and hashes unchanged, but their children
        // are still walked.
        if (hasAccessibilityProperties) {
            // These fields are never reset here, so a second call on the same instance adds to the
            // earlier totals.
            matchedNodes++;

            int structuralCurrent = 17;

            // Element type - className and viewIdResourceName
            CharSequence className = root.getClassName();
            // A missing class name or view id contributes 0 rather than being skipped, which keeps
            // the field positions fixed.
            structuralCurrent = 31 * structuralCurrent + (className != null ? className.hashCode() : 0);
            structuralCurrent = 31 * structuralCurrent + (root.getViewIdResourceName() != null ? root.getViewIdResourceName().hashCode() : 0);

            // Action behavior - one bit per action capability
            int actionBehavior = root.isClickable() ? 1 : 0;
            // Each capability owns one bit. Clickable, focusable and visible gives 1|2|32 = 35.
            // Visibility is hashed even though it does not qualify a node.
            actionBehavior |= root.isFocusable() ? 1 << 1 : 0;
            actionBehavior |= root.isLongClickable() ? 1 << 2 : 0;
            actionBehavior |= root.isScrollable() ? 1 << 3 : 0;
            actionBehavior |= root.isEditable() ? 1 << 4 : 0;
            actionBehavior |= root.isVisibleToUser() ? 1 << 5 : 0;

            // Platform-dependent fields for action behavior
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Bits 6 to 8 are set only on newer API levels, so the same screen hashes
                // differently across platform versions.
                actionBehavior |= root.isHeading() ? 1 << 6 : 0;
                actionBehavior |= root.isScreenReaderFocusable() ? 1 << 7 : 0;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actionBehavior |= root.isTextEntryKey() ? 1 << 8 : 0; // API 29+
            }

            structuralCurrent = 31 * structuralCurrent + actionBehavior;

            // Content hash - user-facing text/semantics + mutable state
            int contentCurrent = 17;

            // Text/semantics - text + contentDescription + hintText
            contentCurrent = 31 * contentCurrent + (root.getText() != null ? root.getText().hashCode() : 0);
            contentCurrent = 31 * contentCurrent + (root.getContentDescription() != null ? root.getContentDescription().hashCode() : 0);
            contentCurrent = 31 * contentCurrent + (root.getHintText() != null ? root.getHintText().hashCode() : 0);

            // Other content fields (API 28+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                contentCurrent = 31 * contentCurrent + (root.getTooltipText() != null ? root.getTooltipText().hashCode() : 0);
                contentCurrent = 31 * contentCurrent + (root.getPaneTitle() != null ? root.getPaneTitle().hashCode() : 0);
            }

            // State description (API 30+) - Content
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                contentCurrent = 31 * contentCurrent + (root.getStateDescription() != null ? root.getStateDescription().hashCode() : 0);
            }

            // State - rangeInfo (mutable runtime properties)
            AccessibilityNodeInfo.RangeInfo rangeInfo = root.getRangeInfo();
            if (rangeInfo != null) {
                // The exact float bit pattern is used, so 0.0 and -0.0 give different hashes.
                contentCurrent = 31 * contentCurrent + Float.floatToIntBits(rangeInfo.getCurrent());
                contentCurrent = 31 * contentCurrent + Float.floatToIntBits(rangeInfo.getMax());
                contentCurrent = 31 * contentCurrent + Float.floatToIntBits(rangeInfo.getMin());
            }

            // Folding is order-dependent, so reordered siblings change both hashes. The int
            // arithmetic wraps silently on overflow.
            structuralHash = 31 * structuralHash + structuralCurrent;
            contentHash = 31 * contentHash + contentCurrent;
        }

        // Recursively process children
        int childCount = root.getChildCount();
        // Depth-first pre-order traversal. Each parent is folded before its children.
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            // Null children are skipped and add nothing.
            if (child != null) {
                try {
                    collectHashes(child, nodeIdCollector);
                } finally {
                    // Recycle child nodes below Android 13 (API 33)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // Runs in finally so a child is recycled even if its subtree throws. Only
                        // children fetched here are recycled, and the root stays with the caller.
                        child.recycle();
                    }
                }
            }
        }
    }
}
