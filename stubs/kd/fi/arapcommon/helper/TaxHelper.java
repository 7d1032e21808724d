// Replacement for the shared AR/AP library's tax log helper.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TaxHelper {

    /** Tax log records: one per bill and call, with the bill's tax figures at that moment. */
    public static final String TAX_LOG = "arap_taxlog";

    public static void recordTaxLog(final DynamicObject[] bills, final boolean isAr) {
        final List<DynamicObject> logs = new ArrayList<>(bills.length);
        for (final DynamicObject bill : bills) {
            final DynamicObject log = BusinessDataServiceHelper.newDynamicObject(TAX_LOG);
            log.set("billentity", bill.getDataEntityType().getName());
            log.set("billid", bill.getLong("id"));
            log.set("billno", bill.getString("billno"));
            log.set("org", bill.getDynamicObject("org"));
            log.set("isar", isAr);
            log.set("tax", bill.getBigDecimal("tax"));
            log.set("taxlocamt", bill.getBigDecimal("taxlocamt"));
            log.set("createtime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
