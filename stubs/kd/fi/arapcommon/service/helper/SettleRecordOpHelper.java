// Replacement for the shared AR/AP library's settle record operation helper.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SettleRecordOpHelper {

    /** Audits the submitted (B) settle records: billstatus C, auditor and audit date. */
    public static void sumbitStatusSettleRecordAudit(final List<DynamicObject> records, final String entity) {
        final List<DynamicObject> audited = new ArrayList<>(records.size());
        for (final DynamicObject given : records) {
            final DynamicObject rec = BusinessDataServiceHelper.loadSingle(given.getPkValue(), entity);
            if (rec != null && "B".equals(rec.getString("billstatus"))) {
                rec.set("billstatus", "C");
                rec.set("auditor", RequestContext.get().getCurrUserId());
                rec.set("auditdate", new Date());
                given.set("billstatus", "C");
                audited.add(rec);
            }
        }
        SaveServiceHelper.save(audited.toArray(new DynamicObject[0]));
    }
}
