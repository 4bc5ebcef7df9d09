package com.deque.mobile.devtools.internal;

import java.util.LinkedHashSet;

/**
 * Scan tracking state for AutoScan deduplication.
 *
 * This class is not thread-safe.
 */
public final class ScanRecord {
    /**
     * Fingerprints from recent scans, in insertion order.
     */
    public final LinkedHashSet<ScanFingerprint> fingerprints = new LinkedHashSet<>();

    /**
     * The most recent fingerprint, or null if none has been recorded.
     */
    public ScanFingerprint lastFingerprint;

    /**
     * Whether this record is marked dirty; false until set.
     */
    public boolean dirty;
}
