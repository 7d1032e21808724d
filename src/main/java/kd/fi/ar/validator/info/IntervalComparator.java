/*
 * Static helpers over IntervalInfo. getIntersection collects the distinct pairwise overlaps of a
 * list, and contain tests whether one interval contains another. Both treat above intervals as
 * unbounded.
 */
package kd.fi.ar.validator.info;

import java.util.List;

/**
 * 账龄区间比较：区间为闭区间，无上限区间延伸至无穷大
 */
public final class IntervalComparator {
    /**
     * 两两求交集，非空的交集（去重后）追加到 intersections；相接的边界（如 0-30 与 30-60）得到 [30,30]
     */
    public static void getIntersection(final List<IntervalInfo> intervals, final List<IntervalInfo> intersections) {
        // Every unordered pair is compared once, so a list with fewer than two intervals adds
        // nothing.
        for (int i = 0; i < intervals.size() - 1; i++) {
            for (int j = i + 1; j < intervals.size(); j++) {
                final IntervalInfo a = intervals.get(i);
                final IntervalInfo b = intervals.get(j);
                final int start = Math.max(a.getStart(), b.getStart());
                final boolean above = a.isIsabove() && b.isIsabove();
                // Using long lets the unbounded end stay beyond any int. When only one interval is
                // above, the other's end bounds the overlap. Example: 60+ and 30-90 give [60,90].
                final long end = above ? Long.MAX_VALUE : Math.min(upper(a), upper(b));
                if (start <= end) {
                    final IntervalInfo x = new IntervalInfo(start, above ? 0 : (int) end, above);
                    if (!intersections.contains(x)) {
                        intersections.add(x);
                    }
                }
            }
        }
    }

    /**
     * outer 是否包含 inner
     */
    public static boolean contain(final IntervalInfo outer, final IntervalInfo inner) {
        // An above inner interval fits only inside an above outer one. Example: 30-60 is inside
        // both 0-90 and 10+, but 30+ is not inside 0-90.
        return inner.getStart() >= outer.getStart()
                && (outer.isIsabove() || !inner.isIsabove() && inner.getEnd() <= outer.getEnd());
    }

    private static long upper(final IntervalInfo i) {
        return i.isIsabove() ? Long.MAX_VALUE : i.getEnd();
    }
}
