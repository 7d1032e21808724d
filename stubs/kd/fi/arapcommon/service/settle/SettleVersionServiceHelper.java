// Replacement for the shared AR/AP library's settle version helper.
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

public final class SettleVersionServiceHelper {

    /** The first settle model, by detail rows only (before plan rows were settled). */
    private static final String OLD_VERSION = "1";

    /** Whether the bill still uses the old settle model (settleversion "1"); unset means the current one. */
    public static boolean isOldVersion(final DynamicObject bill) {
        return bill != null && OLD_VERSION.equals(bill.getString("settleversion"));
    }
}
