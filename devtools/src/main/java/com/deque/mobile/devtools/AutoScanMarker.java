package com.deque.mobile.devtools;

/**
 * Marker interface with no members.
 */
public interface AutoScanMarker {
}
