// Stand-in for the host platform's voucher-generation helper: keeps the bill white lists in memory.
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.MemoryStore;

public final class DapBuildVoucherCommonUtil {

    /** Which white list a call writes to. */
    public enum executeType {
        INSERTWRITE, DELETEWRITE
    }

    private static final Map<String, Set<Long>> WHITE_LISTS = new HashMap<>();

    static {
        MemoryStore.onReset(new Runnable() {
            public void run() {
                synchronized (WHITE_LISTS) {
                    WHITE_LISTS.clear();
                }
            }
        });
    }

    /** Puts the bills on the white list of entity, operation and type; true when done. */
    public static Boolean executeWriteBillDBOperation(final String entity, final String opKey, final List<Long> billIds,
            final executeType type) {
        synchronized (WHITE_LISTS) {
            WHITE_LISTS.computeIfAbsent(entity + "|" + opKey + "|" + type, k -> new HashSet<Long>()).addAll(billIds);
        }
        return Boolean.TRUE;
    }
}
