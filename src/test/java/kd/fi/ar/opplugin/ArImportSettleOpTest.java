/*
 * Tests the settle operation on settlement-import bills. Helpers save three kinds of bill: a
 * receivable with one row of 113, a receipt with one row of 100 unsettled, and an import bill
 * pairing the two with a settle amount. Each test runs settle over two imports. It then checks
 * which primary keys succeed, the messages returned, the settleresult written back to each import,
 * and the settle records and remaining amounts on the source bills. Every bill is saved before an
 * import references it, because the import stores the other bills' primary keys.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class ArImportSettleOpTest extends OpTestSupport {

    private static DynamicObject finBill(final String status) {
        final DynamicObject bill = newObj("ar_finarbill", "billno", "F-" + status, "billstatus", status);
        addRow(bill, "entry", "e_recamount", new BigDecimal(113), "e_unsettleamt", new BigDecimal(113),
                "e_unlockamt", new BigDecimal(113));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static DynamicObject receipt(final String no, final String status) {
        final DynamicObject bill = newObj("cas_recbill", "billno", no, "billstatus", status);
        addRow(bill, "entry", "e_unsettledamt", new BigDecimal(100));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Builds an import whose header total equals its single row's amount, so header and row always
     * agree. The receivable is referenced by header mainbillid and the receipt by row billid.
     */
    private static DynamicObject importBill(final String no, final DynamicObject main, final DynamicObject asst, final int amt) {
        final DynamicObject imp = newObj("ar_settleimport", "billno", no, "billentity", "ar_finarbill", "mainbillid", main.getPkValue(),
                "settlerelation", "recsettle", "totalsettleamt", BigDecimal.valueOf(amt));
        addRow(imp, "entry", "e_billentity", "cas_recbill", "billid", asst.getPkValue(), "settleamt", BigDecimal.valueOf(amt));
        SaveServiceHelper.save(new DynamicObject[] {imp});
        return imp;
    }

    /**
     * Reloads the bill before reading the first entry row, so it sees what the operation persisted
     * rather than the in-memory copy.
     */
    private static BigDecimal entryAmt(final DynamicObject bill, final String field) {
        return reload(bill).getDynamicObjectCollection("entry").get(0).getBigDecimal(field);
    }

    @Test
    public void settlesImportedLinesAndFailsOnlyTheOverrunBill() {
        final DynamicObject main = finBill("C");
        final DynamicObject rec = receipt("REC1", "C");
        final DynamicObject good = importBill("IMP1", main, rec, 100);
        // 500 exceeds both the receipt's 100 unsettled and the receivable's 113, so this import
        // overruns, while IMP1's 100 fits.
        final DynamicObject over = importBill("IMP2", finBill("C"), receipt("REC2", "C"), 500);

        final OperationResult result = run("settle", "ar_settleimport", reload(good), reload(over));

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("单据（编号：IMP2）的结算金额超额或单据状态异常。"), messages(result));
        // The settled import is marked 1 and the refused one 2.
        assertEquals("1", reload(good).getString("settleresult"));
        assertEquals("2", reload(over).getString("settleresult"));
        // Only the good import may leave a settle record, and it must name the main receivable and
        // the first receipt.
        final DynamicObjectCollection records = QueryServiceHelper.query("ar_settlerecord",
                "mainbillid,settlerelation,totalsettleamt,entry.billid asst", new QFilter[0]);
        assertEquals(1, records.size());
        assertEquals(main.getLong("id"), records.get(0).getLong("mainbillid"));
        assertEquals(rec.getLong("id"), records.get(0).getLong("asst"));
        // 113 receivable minus 100 settled leaves 13, and the receipt's 100 is fully used, leaving
        // 0.
        assertAmt(13, entryAmt(main, "e_unsettleamt"));
        assertAmt(0, entryAmt(rec, "e_unsettledamt"));
    }

    @Test
    public void badStatusFailsAndOverrunWithBadStatusIsReportedTwice() {
        // Receivable status A makes IMP1 fail on status alone, although its 100 fits.
        final DynamicObject unaudited = importBill("IMP1", finBill("A"), receipt("REC1", "C"), 100);
        // IMP2 fails both checks, since 500 overruns and the receipt has status B, so it yields
        // two messages and the batch yields three.
        final DynamicObject both = importBill("IMP2", finBill("C"), receipt("REC2", "B"), 500);

        final OperationResult result = run("settle", "ar_settleimport", reload(unaudited), reload(both));

        assertTrue(result.getSuccessPkIds().isEmpty());
        final List<String> messages = messages(result);
        assertEquals(3, messages.size());
        // excess errors first, then status errors
        assertTrue(messages.get(0).contains("IMP2") && messages.get(1).contains("IMP1") && messages.get(2).contains("IMP2"));
        // With no import succeeding, no settle record may be written.
        assertTrue(QueryServiceHelper.query("ar_settlerecord", "id", new QFilter[0]).isEmpty());
    }
}
