// Replacement for the shared AR/AP library's sales-out verification handling of reversed finance receivables.
package kd.fi.arapcommon.service.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records verifying sales-out bills (main im_saloutbill) against finance bill rows: a reversal gets a red copy
 * of each record its source takes part in (rows on the reversal's rows, negative), and the originals are marked
 * hadwrittenoff; un-auditing the reversal drops the copies and clears the marks. Un-auditing any other bill
 * un-verifies its own record rows (removing them; a record left without rows is deleted) and gives its rows their
 * open amounts back.
 */
public class ArSaloutUnWriteOffService {

    static final String SALOUT = "im_saloutbill";

    public void generateRedWfRecord(final List<DynamicObject> writeOffBills) {
        for (final DynamicObject bill : writeOffBills) {
            final long srcId = bill.getLong("sourcebillid");
            final DynamicObject writeOff = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), FinVerifyHelper.FIN);
            final DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, FinVerifyHelper.FIN);
            if (writeOff == null || src == null || !writeOff.getBoolean("iswrittenoff")) {
                continue;
            }
            final Map<Long, Long> srcRowToRow = new HashMap<>();
            for (final DynamicObject[] pair : FinVerifyHelper.pairs(writeOff, src)) {
                srcRowToRow.put(pair[1].getLong("id"), pair[0].getLong("id"));
            }
            final List<DynamicObject> changed = new ArrayList<>();
            for (final DynamicObject record : originals(srcId)) {
                final DynamicObject red = FinVerifyHelper.newRecord(SALOUT, record.getLong("billid"),
                    record.getString("billno"), record.get("org"), record.getString("verifyrelation"));
                red.set("writeofftypeid", record.get("writeofftypeid"));
                for (final DynamicObject row : record.getDynamicObjectCollection("entry")) {
                    final Long rowId = srcRowToRow.get(row.getLong("e_billentryid"));
                    if (row.getLong("e_billid") == srcId && !row.getBoolean("e_hadwrittenoff") && rowId != null) {
                        FinVerifyHelper.addRow(red, writeOff.getLong("id"), rowId, row.getLong("e_mainbillentryid"),
                            row.getBigDecimal("e_verifyqty").negate(), row.getBigDecimal("e_verifyamt").negate());
                        row.set("e_hadwrittenoff", Boolean.TRUE);
                    }
                }
                if (!red.getDynamicObjectCollection("entry").isEmpty()) {
                    record.set("hadwrittenoff", Boolean.TRUE);
                    changed.add(record);
                    changed.add(red);
                }
            }
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    public void disposeUnVerify(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            final long id = bill.getLong("id");
            if (bill.getBoolean("iswrittenoff")) {
                final DynamicObject[] reds = FinVerifyHelper.records(new QFilter("billtype", "=", SALOUT),
                    new QFilter("iswrittenoff", "=", Boolean.TRUE), new QFilter("entry.e_billid", "=", id));
                final List<DynamicObject> list = new ArrayList<>();
                for (final DynamicObject red : reds) {
                    list.add(red);
                }
                FinVerifyHelper.delete(list);
                final List<DynamicObject> originals = originals(bill.getLong("sourcebillid"));
                for (final DynamicObject record : originals) {
                    record.set("hadwrittenoff", Boolean.FALSE);
                    for (final DynamicObject row : record.getDynamicObjectCollection("entry")) {
                        if (row.getLong("e_billid") == bill.getLong("sourcebillid")) {
                            row.set("e_hadwrittenoff", Boolean.FALSE);
                        }
                    }
                }
                SaveServiceHelper.save(originals.toArray(new DynamicObject[0]));
                continue;
            }
            final List<DynamicObject> records = originals(id);
            if (records.isEmpty()) {
                continue;
            }
            final DynamicObject fin = BusinessDataServiceHelper.loadSingle(id, FinVerifyHelper.FIN);
            for (final DynamicObject record : records) {
                for (final DynamicObject row : record.getDynamicObjectCollection("entry")) {
                    final DynamicObject finRow = fin == null || row.getLong("e_billid") != id ? null
                        : FinVerifyHelper.row(fin, row.getLong("e_billentryid"));
                    if (finRow != null) {
                        FinVerifyHelper.verify(finRow, row.getBigDecimal("e_verifyqty").negate(),
                            row.getBigDecimal("e_verifyamt").negate());
                    }
                }
            }
            if (fin != null) {
                FinVerifyHelper.refresh(fin);
                SaveServiceHelper.save(new DynamicObject[] {fin});
            }
            // only this bill's rows leave the records; a record left without rows is deleted
            final List<DynamicObject> emptied = new ArrayList<>();
            for (final DynamicObject record : records) {
                final DynamicObject whole = BusinessDataServiceHelper.loadSingle(record.getPkValue(), FinVerifyHelper.RECORD);
                whole.getDynamicObjectCollection("entry").removeIf(row -> row.getLong("e_billid") == id);
                if (whole.getDynamicObjectCollection("entry").isEmpty()) {
                    emptied.add(record);
                } else {
                    SaveServiceHelper.save(new DynamicObject[] {whole});
                }
            }
            FinVerifyHelper.delete(emptied);
        }
    }

    /** Blue sales-out records with rows on this finance bill. */
    private static List<DynamicObject> originals(final long finId) {
        final List<DynamicObject> list = new ArrayList<>();
        for (final DynamicObject record : FinVerifyHelper.records(new QFilter("billtype", "=", SALOUT),
            new QFilter("entry.e_billtype", "=", FinVerifyHelper.FIN), new QFilter("entry.e_billid", "=", finId))) {
            if (!record.getBoolean("iswrittenoff")) {
                list.add(record);
            }
        }
        return list;
    }
}
