// Replacement for the shared AR/AP library's settle record query helper.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SettleRecordQueryHelper {

    /** Settle records in which one of the bills is the main bill or a settled row, also matching filter. */
    public static DynamicObject[] getSettleRecords(final String recordEntity, final String selectFields,
            final String billEntity, final Long[] billIds, final QFilter filter) {
        final QFilter byBill = new QFilter("mainbillid", "in", billIds).or(new QFilter("entry.billid", "in", billIds));
        return BusinessDataServiceHelper.load(recordEntity, selectFields,
                filter == null ? new QFilter[] {byBill} : new QFilter[] {byBill, filter});
    }
}
