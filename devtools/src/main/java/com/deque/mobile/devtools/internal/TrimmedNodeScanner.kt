/*
 * Gathers ids for the important nodes in the active window and, when given a ScanRecord, decides
 * whether the screen has been seen before. performScan narrows UiAutomation's service info for the
 * duration of the read and then reads the root node. Without a record it walks the tree with
 * collectNodeIds. With a record, an AccessibilityTreeHasher visits the tree and a ScanFingerprint
 * is built from its matched nodes and hashes. That fingerprint is compared with the record's
 * lastFingerprint and its set of up to 200 past fingerprints, and the outcome is left in the
 * record's dirty flag and lastFingerprint for the caller to read.
 */
package com.deque.mobile.devtools.internal

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Instrumentation
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.delay

/**
 * Collects the node ids of the accessibility tree and checks for duplicate screens using a [ScanRecord].
 *
 * It fingerprints the hierarchy by its hashes and compares the fingerprint with the cached ones.
 * When cache is not set, the checker only performs [collectNodeIds].
 */
class TrimmedNodeScanner(private val cache: ScanRecord?) {

    /**
     * Collects the node ids of the active window while not-important views are excluded,
     * then restores the original service info.
     */
    suspend fun performScan(instrumentation: Instrumentation): HashSet<String> {
        // Saved so the finally block can put back exactly the flags that were in place before.
        val originalServiceInfo = instrumentation.uiAutomation.serviceInfo

        val info = AccessibilityServiceInfo().apply {
            // All original flags are kept except FLAG_INCLUDE_NOT_IMPORTANT_VIEWS, so ids and
            // hashes cover important views only.
            flags = originalServiceInfo.flags and AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS.inv()
        }
        instrumentation.uiAutomation.serviceInfo = info

        val nodeIds = HashSet<String>()
        // The original service info comes back however this ends, a cancelled delay included.
        try {
            val rootNode = instrumentation.uiAutomation.rootInActiveWindow
            delay(50)

            // Without a cache no fingerprint is built and no duplicate state changes.
            if (cache == null) {
                collectNodeIds(rootNode, nodeIds)
            } else {
                val treeHasher = AccessibilityTreeHasher()
                // A null root skips hashing, yet a fingerprint is still built from the fresh
                // hasher's values and checked like any other.
                rootNode?.let {
                    treeHasher.collectHashes(it) { node ->
                        val nodeId = AxeNodeHelperUtil.generateId(node)
                        nodeIds.add(nodeId)
                    }
                }

                val currentFingerprint = ScanFingerprint(treeHasher.matchedNodes, treeHasher.structuralHash, treeHasher.contentHash)
                // An immediate duplicate leaves the cache untouched. A cache hit moves only
                // lastFingerprint.
                val checkResult = if (currentFingerprint == cache.lastFingerprint) {
                    // The last fingerprint is tested first: screens A then A give
                    // IMMEDIATE_DUPLICATE, while A, B, A makes the second A a CACHE_HIT.
                    FingerprintCheckResult(DuplicateStatus.IMMEDIATE_DUPLICATE, currentFingerprint)
                } else if (cache.fingerprints.contains(currentFingerprint)) {
                    cache.lastFingerprint = currentFingerprint
                    FingerprintCheckResult(DuplicateStatus.CACHE_HIT, currentFingerprint)
                } else {
                    // Removing the first element before adding keeps at most 200 fingerprints.
                    if (cache.fingerprints.size >= 200) {
                        // Worked case: with 200 stored, first() is removed, leaving 199, and the
                        // add below brings the count back to 200.
                        val oldest = cache.fingerprints.first()
                        cache.fingerprints.remove(oldest)
                    }
                    cache.fingerprints.add(currentFingerprint)
                    cache.lastFingerprint = currentFingerprint
                    FingerprintCheckResult(DuplicateStatus.UNIQUE, currentFingerprint)
                }
                // Set for either duplicate kind; AutoScanner reads it to tell a duplicate from an
                // empty tree.
                cache.dirty = checkResult.duplicateType != DuplicateStatus.UNIQUE
            }
        } finally {
            instrumentation.uiAutomation.serviceInfo = originalServiceInfo
        }
        delay(50)

        // Ids come back for unique and duplicate screens alike; only cache.dirty tells them apart.
        return nodeIds
    }

    companion object {
        /**
         * Pre-order, depth-first walk that adds one generated id per node. The set keeps a single
         * entry when nodes generate the same id, and the recursion goes as deep as the tree.
         */
        fun collectNodeIds(info: AccessibilityNodeInfo?, ids: HashSet<String>) {
            // A null root or child ends that branch without adding an id.
            if (info == null) return

            ids.add(AxeNodeHelperUtil.generateId(info))

            for (i in 0 until info.childCount) {
                collectNodeIds(info.getChild(i), ids)
            }
        }
    }
}
