// Replacement for the shared AR/AP library's red-blue verification of a reversed finance receivable.
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A reversal bill is verified against its original (source) bill: a record (main = the source, relation
 * "finwrittenoff", rows = the reversal's rows) whose e_verifyqty / e_verifyamt are what the source rows got
 * verified; the reversal rows are verified as far as they are open.
 */
public class ArOriginalUnWriteOffService {

    static final String RELATION = "finwrittenoff";

    public void generateRedWfRecord(final List<DynamicObject> writeOffBills) {
        for (final DynamicObject bill : writeOffBills) {
            final DynamicObject writeOff = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), FinVerifyHelper.FIN);
            final DynamicObject src = BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), FinVerifyHelper.FIN);
            if (writeOff == null || src == null || !writeOff.getBoolean("iswrittenoff")) {
                continue;
            }
            final DynamicObject record = FinVerifyHelper.newRecord(FinVerifyHelper.FIN, src.getLong("id"), src.getString("billno"),
                src.get("org"), RELATION);
            for (final DynamicObject[] pair : FinVerifyHelper.pairs(writeOff, src)) {
                final BigDecimal qty = pair[0].getBigDecimal("e_quantity");
                final BigDecimal amt = pair[0].getBigDecimal("e_amount");
                final BigDecimal[] moved = FinVerifyHelper.verify(pair[1], qty.negate(), amt.negate());
                FinVerifyHelper.verify(pair[0], qty, amt);
                if (moved[0].signum() != 0 || moved[1].signum() != 0) {
                    FinVerifyHelper.addRow(record, writeOff.getLong("id"), pair[0].getLong("id"), pair[1].getLong("id"),
                        moved[0], moved[1]);
                }
            }
            FinVerifyHelper.refresh(src);
            FinVerifyHelper.refresh(writeOff);
            SaveServiceHelper.save(new DynamicObject[] {src, writeOff});
            if (!record.getDynamicObjectCollection("entry").isEmpty()) {
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
        }
    }

    /** Un-auditing a reversal drops its red-blue records and gives the source rows their open amounts back. */
    public void disposeUnVerify(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            if (!bill.getBoolean("iswrittenoff")) {
                continue;
            }
            final List<DynamicObject> records = new ArrayList<>(Arrays.asList(FinVerifyHelper.records(
                new QFilter("billtype", "=", FinVerifyHelper.FIN), new QFilter("verifyrelation", "=", RELATION),
                new QFilter("entry.e_billid", "=", bill.getLong("id")))));
            for (final DynamicObject record : records) {
                final DynamicObject src = BusinessDataServiceHelper.loadSingle(record.getLong("billid"), FinVerifyHelper.FIN);
                if (src == null) {
                    continue;
                }
                for (final DynamicObject row : record.getDynamicObjectCollection("entry")) {
                    final DynamicObject srcRow = FinVerifyHelper.row(src, row.getLong("e_mainbillentryid"));
                    if (srcRow != null) {
                        FinVerifyHelper.verify(srcRow, row.getBigDecimal("e_verifyqty").negate(),
                            row.getBigDecimal("e_verifyamt").negate());
                    }
                }
                FinVerifyHelper.refresh(src);
                SaveServiceHelper.save(new DynamicObject[] {src});
            }
            FinVerifyHelper.delete(records);
        }
    }
}
