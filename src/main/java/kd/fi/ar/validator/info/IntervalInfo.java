/*
 * Immutable ageing interval value compared by IntervalComparator.
 */
package kd.fi.ar.validator.info;

/**
 * 账龄闭区间 [start, end]；isabove 为无上限区间（start 天以上，end 不参与比较）
 */
public class IntervalInfo {
    private final int start;
    private final int end;
    private final boolean isabove;

    public IntervalInfo(final int start, final int end, final boolean isabove) {
        this.start = start;
        // end is forced to 0 for above intervals. equals, hashCode and List.contains then treat
        // all above intervals with the same start as one.
        this.end = isabove ? 0 : end;
        this.isabove = isabove;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isIsabove() {
        return isabove;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof IntervalInfo)) {
            return false;
        }
        final IntervalInfo i = (IntervalInfo) o;
        return start == i.start && end == i.end && isabove == i.isabove;
    }

    @Override
    public int hashCode() {
        // This matches equals because it uses the same three fields, with end already normalised.
        return (start * 31 + end) * 2 + (isabove ? 1 : 0);
    }
}
