/*
 * Tests the unverify operation on revenue verify records for one organization whose AR init is
 * finished, with current date 2024-04-01. Records are built in memory with optional header values.
 * Each is then given one entry row per adjustment bill, or a row with id 0 for none, and saved.
 * Each test runs unverify on two records and checks which primary key succeeds and how many
 * messages come back.
 */
package kd.fi.ar.opplugin;

import static kd.fi.ar.opplugin.ArRevcfmBillAuditOpTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class ArRevUnVerifyOpTest extends OpTestSupport {

    private DynamicObject org;

    @Before
    public void baseData() {
        org = saved("bos_org", "number", "O1");
        saved("ar_init", "org", org, "isfinishinit", true, "currentdate", day("2024-04-01"));
    }

    /**
     * Takes alternating field-name and value pairs on top of the organization; an odd count would
     * fail on the last index.
     */
    private DynamicObject record(final Object... headValues) {
        final DynamicObject rec = newObj("ar_revcrm_verifyrecord", "org", org);
        for (int i = 0; i < headValues.length; i += 2) {
            rec.set((String) headValues[i], headValues[i + 1]);
        }
        return rec;
    }

    private DynamicObject adjustBill(final String bookDate, final boolean voucher) {
        return saved("ar_revcfmbill", "org", org, "bookdate", day(bookDate), "isvoucher", voucher);
    }

    private static DynamicObject withRows(final DynamicObject rec, final Object... revBills) {
        for (final Object revBill : revBills) {
            // A null argument stores revbillid 0, a row that points at no adjustment bill.
            addRow(rec, "entry", "revbillid", revBill == null ? 0L : ((DynamicObject) revBill).getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {rec});
        return rec;
    }

    @Test
    public void recordWhoseAdjustmentBillLiesInClosedPeriodIsRefusedOnce() {
        // The adjustment bill is booked 2024-04-10, on or after the current date, so this record
        // is expected to pass.
        final DynamicObject open = withRows(record(), adjustBill("2024-04-10", false), null);
        final DynamicObject closed = adjustBill("2024-03-20", false);
        // Both rows point at the same bill booked 2024-03-20, before the current date, and the
        // test expects one message for the record, not one per row.
        final DynamicObject blocked = withRows(record(), closed, closed);

        final OperationResult result = run("unverify", "ar_revcrm_verifyrecord", reload(open), reload(blocked));

        assertEquals(Arrays.asList(open.getPkValue()), result.getSuccessPkIds());
        final List<String> messages = messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("不满足反核销条件"));
    }

    @Test
    public void voucheredRecordIsRefused() {
        // No rows are added, so only the isvoucher header flag can cause the refusal.
        final DynamicObject withVoucher = withRows(record("isvoucher", true));
        // The cast passes null as a single varargs element, adding one row with revbillid 0;
        // without it the array itself would be null.
        final DynamicObject plain = withRows(record(), (Object) null);

        final OperationResult result = run("unverify", "ar_revcrm_verifyrecord", reload(withVoucher), reload(plain));

        assertEquals(Arrays.asList(plain.getPkValue()), result.getSuccessPkIds());
        assertEquals(1, messages(result).size());
    }
}
