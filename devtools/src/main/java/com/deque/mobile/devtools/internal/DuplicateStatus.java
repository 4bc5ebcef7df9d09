package com.deque.mobile.devtools.internal;

/**
 * Outcome of checking whether a screen state has already been scanned.
 */
public enum DuplicateStatus {
    /**
     * The screen state does not match a previous scan.
     */
    UNIQUE,
    /**
     * The screen state matches the most recent scan.
     */
    IMMEDIATE_DUPLICATE,
    /**
     * The screen state matches an earlier scan that is still held in the cache.
     */
    CACHE_HIT
}
