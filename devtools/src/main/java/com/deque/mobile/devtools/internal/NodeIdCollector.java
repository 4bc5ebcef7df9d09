/*
 * A single-method callback, usable as a lambda, invoked once for each visited accessibility node.
 */
package com.deque.mobile.devtools.internal;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Receives every node that AccessibilityTreeHasher visits.
 */
public interface NodeIdCollector {
    void invoke(AccessibilityNodeInfo node);
}
