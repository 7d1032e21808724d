// Replacement for the shared AR/AP library's revenue un-verification check.
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ArRevUnVerifyValidatorHelper {

    /**
     * Whether the verification record may be unverified: it has no voucher, it was not red-flushed
     * and not created by a red flush, and no revenue adjustment bill it generated has a voucher.
     */
    public static boolean unVerifyValidator(final DynamicObject record) {
        if (record.getBoolean("isvoucher") || record.getBoolean("iswrittenoff") || record.getBoolean("hadwrittenoff")) {
            return false;
        }
        final Set<Long> revBillIds = new HashSet<>();
        for (final DynamicObject row : record.getDynamicObjectCollection("entry")) {
            if (row.getBoolean("e_iswrittenoff") || row.getBoolean("e_hadwrittenoff")) {
                return false;
            }
            if (row.getLong("revbillid") != 0L) {
                revBillIds.add(row.getLong("revbillid"));
            }
        }
        return revBillIds.isEmpty() || !QueryServiceHelper.exists("ar_revcfmbill", new QFilter[] {
            new QFilter("id", "in", revBillIds), new QFilter("isvoucher", "=", Boolean.TRUE)});
    }
}
