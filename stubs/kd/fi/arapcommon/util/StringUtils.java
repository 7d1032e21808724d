// Replacement for the shared AR/AP library's string utilities.
package kd.fi.arapcommon.util;

public final class StringUtils {

    /** Null or blank. */
    public static boolean isEmpty(final String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }
}
