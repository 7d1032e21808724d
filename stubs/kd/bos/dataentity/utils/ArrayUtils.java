// Stand-in for the host platform's array utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** Both arrays joined; null when both are null, a copy of the other when one is null. */
    @SafeVarargs
    public static <T> T[] addAll(final T[] first, final T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        final T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
