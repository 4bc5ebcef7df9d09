package com.deque.mobile.devtools.internal;

import com.deque.axe.android.wrappers.TextBoundsInScreen;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders text bounds by the left edge of their rectangle.
 */
public final class LeftEdgeComparator implements Comparator<TextBoundsInScreen> {
    @Override
    public final int compare(TextBoundsInScreen t1, TextBoundsInScreen t2) {
        // Equal left edges compare as 0, so a stable sort keeps those bounds in their input order.
        return ComparisonsKt.compareValues(
                t1.axeRect.left,
                t2.axeRect.left
        );
    }
}
