// Replacement for the shared AR/AP library's settle record check before bill operations.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SettleRecordValidateHelper {

    /**
     * Null when the bill may go through the operation; otherwise why not: it takes part in settle
     * records of its application (ar_settlerecord / ap_settlerecord), which must be unsettled first;
     * reversed records (iswrittenoff or hadwrittenoff) do not count.
     */
    public static String validate4Bill(final Object pk, final Long orgId, final String app, final String opKey) {
        final QFilter byBill = new QFilter("mainbillid", "=", pk).or(new QFilter("entry.billid", "=", pk));
        if (!QueryServiceHelper.exists(app + "_settlerecord", new QFilter[] {byBill,
            new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE)})) {
            return null;
        }
        return ResManager.loadKDString("单据存在结算记录，请先反结算。", "SettleRecordValidateHelper_0", "fi-arapcommon");
    }
}
