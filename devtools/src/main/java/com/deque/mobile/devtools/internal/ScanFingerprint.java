/*
 * Value object that lets scan states be compared and used as keys in hashed collections such as
 * ScanRecord's set. Both equals and hashCode use exactly the three fields, so equal fingerprints
 * always hash alike.
 */
package com.deque.mobile.devtools.internal;

/**
 * Immutable fingerprint of an accessibility tree for scan deduplication,
 * made of the node count, a structural hash and a content hash.
 */
public final class ScanFingerprint {
    public final int nodeCount;
    public final int structuralHash;
    public final int contentHash;

    public ScanFingerprint(int nodeCount, int structuralHash, int contentHash) {
        this.nodeCount = nodeCount;
        this.structuralHash = structuralHash;
        this.contentHash = contentHash;
    }

    @Override
    public String toString() {
        return "ScanFingerprint(" +
                "nodeCount=" + nodeCount +
                ", structuralHash=" + structuralHash +
                ", contentHash=" + contentHash +
                ')';
    }

    @Override
    public int hashCode() {
        // Integer.hashCode(n) is n itself, so fields (2, 5, 7) give (2*31+5)*31+7 = 2084.
        int result = Integer.hashCode(nodeCount);
        result = 31 * result + Integer.hashCode(structuralHash);
        result = 31 * result + Integer.hashCode(contentHash);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false here.
        if (!(other instanceof ScanFingerprint)) return false;

        ScanFingerprint that = (ScanFingerprint) other;

        if (nodeCount != that.nodeCount) return false;
        if (structuralHash != that.structuralHash) return false;
        if (contentHash != that.contentHash) return false;
        return true;
    }
}
