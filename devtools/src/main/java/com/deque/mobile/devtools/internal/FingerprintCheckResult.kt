/*
 * Pairs a scan fingerprint with the duplicate status found for it.
 */
package com.deque.mobile.devtools.internal

internal data class FingerprintCheckResult(
    val duplicateType: DuplicateStatus,
    val fingerprint: ScanFingerprint,
)
