// Replacement for the shared AR/AP library's red reversal of a written-off bill's settlements.
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Before a bill is written off, each of its open settle records (as main or assistant bill) gets a red
 * record with the negated amounts (iswrittenoff, srcrecordid = the original, settledate = book date);
 * the bills' rows move back by it and the original is marked hadwrittenoff.
 */
public class WriteOffUnSettleService {

    private static final String[] HEAD = {"org", "currency", "settlerelation", "settletype", "autosettletype", "billentity",
        "mainbillid", "mainbillnum", "mainbillentryid", "settleentry", "mainpayableamt"};
    private static final String[] ROW = {"e_billentity", "billid", "billnum", "billentryid", "e_settleentry", "payableamt"};

    private final long srcBillId;
    private final Date bookDate;
    private final boolean isAr;

    public WriteOffUnSettleService(final long srcBillId, final Date bookDate, final boolean isAr) {
        this.srcBillId = srcBillId;
        this.bookDate = bookDate;
        this.isAr = isAr;
    }

    public void unSettle() {
        final String recEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        final QFilter byBill = new QFilter("mainbillid", "=", srcBillId).or(new QFilter("entry.billid", "=", srcBillId));
        final DynamicObject[] records = AbstractSettleTemplate.loadBills(recEntity, byBill,
            new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        final AbstractSettleTemplate.Bills bills = new AbstractSettleTemplate.Bills();
        final List<DynamicObject> reds = new ArrayList<>();
        for (final DynamicObject rec : records) {
            final DynamicObject red = BusinessDataServiceHelper.newDynamicObject(recEntity);
            for (final String f : HEAD) {
                red.set(f, rec.get(f));
            }
            red.set("billno", CodeRuleServiceHelper.getNumber(recEntity, red, null));
            red.set("totalsettleamt", rec.getBigDecimal("totalsettleamt").negate());
            for (final DynamicObject row : rec.getDynamicObjectCollection("entry")) {
                final DynamicObject redRow = red.getDynamicObjectCollection("entry").addNew();
                for (final String f : ROW) {
                    redRow.set(f, row.get(f));
                }
                redRow.set("settleamt", row.getBigDecimal("settleamt").negate());
            }
            red.set("iswrittenoff", Boolean.TRUE);
            red.set("srcrecordid", rec.getLong("id"));
            red.set("settledate", bookDate);
            red.set("billstatus", "C");
            AbstractSettleTemplate.move(bills, red, false);
            AbstractSettleTemplate.markWrittenOff(rec, true);
            reds.add(red);
        }
        bills.save();
        SaveServiceHelper.save(records);
        SaveServiceHelper.save(reds.toArray(new DynamicObject[0]));
    }
}
