// Replacement for the shared AR/AP library's write-off of receivable-revenue verification records.
package kd.fi.arapcommon.service.verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ar_revcrm_verifyrecord verifies finance receivables (rows billid) against revenue confirmation bills (assbillid),
 * with revbillid the revenue adjustment bill and verifyqty / verifyamt the verified quantity and amount. When a
 * bill is reversed, each open row on its source gets a red row (e_iswrittenoff, same bills, negative quantity and
 * amount, e_writtenoffbillid = the reversal) in a new record, and the original row is marked e_hadwrittenoff.
 */
public class ArRevWrittenOffVerifyService {

    static final String RECORD = "ar_revcrm_verifyrecord";
    private static final String SELECT = "id,org,isvoucher,iswrittenoff,entry.billid,entry.assbillid,entry.revbillid,"
        + "entry.verifyqty,entry.verifyamt,entry.e_iswrittenoff,entry.e_hadwrittenoff,entry.e_writtenoffbillid";

    /** The side the reversed bills sit on: finance receivables (billid) or revenue confirmation bills (assbillid). */
    private final String sourceKey;

    public ArRevWrittenOffVerifyService() {
        this(true);
    }

    public ArRevWrittenOffVerifyService(final boolean isFinBill) {
        this.sourceKey = isFinBill ? "billid" : "assbillid";
    }

    public void writtenOffVerify(final List<DynamicObject> writeOffBills) {
        for (final DynamicObject bill : writeOffBills) {
            final long srcId = bill.getLong("sourcebillid");
            if (!bill.getBoolean("iswrittenoff") || srcId == 0L) {
                continue;
            }
            final List<DynamicObject> changed = new ArrayList<>();
            for (final DynamicObject record : BusinessDataServiceHelper.load(RECORD, SELECT,
                    new QFilter[] {new QFilter("entry." + sourceKey, "=", srcId)}, "id")) {
                final DynamicObject red = BusinessDataServiceHelper.newDynamicObject(RECORD);
                red.set("org", record.get("org"));
                red.set("iswrittenoff", Boolean.TRUE);
                for (final DynamicObject row : record.getDynamicObjectCollection("entry")) {
                    if (row.getLong(sourceKey) != srcId || row.getBoolean("e_iswrittenoff") || row.getBoolean("e_hadwrittenoff")) {
                        continue;
                    }
                    final DynamicObject redRow = red.getDynamicObjectCollection("entry").addNew();
                    for (final String key : new String[] {"billid", "assbillid", "revbillid"}) {
                        redRow.set(key, row.get(key));
                    }
                    redRow.set("verifyqty", row.getBigDecimal("verifyqty").negate());
                    redRow.set("verifyamt", row.getBigDecimal("verifyamt").negate());
                    redRow.set("e_iswrittenoff", Boolean.TRUE);
                    redRow.set("e_writtenoffbillid", bill.getLong("id"));
                    row.set("e_hadwrittenoff", Boolean.TRUE);
                }
                if (!red.getDynamicObjectCollection("entry").isEmpty()) {
                    changed.add(record);
                    changed.add(red);
                }
            }
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** Drops the red rows on these source bills and opens their original rows again. */
    public void writtenOffUnVerify(final Set<Long> srcBillIds) {
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return;
        }
        final List<DynamicObject> changed = new ArrayList<>();
        final List<Object> emptied = new ArrayList<>();
        for (final DynamicObject record : BusinessDataServiceHelper.load(RECORD, SELECT,
                new QFilter[] {new QFilter("entry." + sourceKey, "in", srcBillIds)}, "id")) {
            final Collection<DynamicObject> rows = record.getDynamicObjectCollection("entry");
            rows.removeIf(row -> row.getBoolean("e_iswrittenoff") && srcBillIds.contains(row.getLong(sourceKey)));
            for (final DynamicObject row : rows) {
                if (srcBillIds.contains(row.getLong(sourceKey))) {
                    row.set("e_hadwrittenoff", Boolean.FALSE);
                }
            }
            if (rows.isEmpty()) {
                emptied.add(record.getPkValue());
            } else {
                changed.add(record);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        if (!emptied.isEmpty()) {
            DeleteServiceHelper.delete(RECORD, new QFilter[] {new QFilter("id", "in", emptied)});
        }
    }
}
