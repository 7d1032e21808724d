// Stand-in for the host platform's string utilities.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }
}
