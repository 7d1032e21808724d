/*
 * Runs the woff operation on audited ar_busbill bills. busBill builds each case with one entry row
 * per flag in rowsWrittenOff and, if asked, a linked ar_finarbill in a given status. The tests
 * expect woff to refuse a bill that has any downstream finance receivable not in status C. They
 * also expect it to refuse a bill that has no row left to reverse, and to write off none of the
 * bills in a call once any of them is refused.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class ArBusBillWoffOpTest extends OpTestSupport {

    /**
     * A null finStatus means no finance receivable; otherwise one is saved in that status and
     * linked from entry id 0 to entry id 0. The bill is reloaded so the operation sees its
     * persisted rows and id.
     */
    private static DynamicObject busBill(final String billNo, final String finStatus, final boolean... rowsWrittenOff) {
        final DynamicObject bill = newObj("ar_busbill", "billno", billNo, "billstatus", "C");
        for (final boolean writtenOff : rowsWrittenOff) {
            addRow(bill, "entry", "e_iswriteoff", writtenOff);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        if (finStatus != null) {
            final DynamicObject fin = saved("ar_finarbill", "billno", "F-" + billNo, "billstatus", finStatus);
            BFTrackerServiceHelper.addLink("ar_busbill", (Long) bill.getPkValue(), 0L, "ar_finarbill", (Long) fin.getPkValue(), 0L);
        }
        return reload(bill);
    }

    @Test
    public void woffPassesBillsWithOpenRowsAndOnlyAuditedFinanceReceivables() {
        // B1 has one written-off row and one open row, so it still has something to reverse; B2
        // has no finance receivable at all.
        final DynamicObject audited = busBill("B1", "C", true, false);
        final DynamicObject plain = busBill("B2", null, false);
        final OperationResult result = run("woff", "ar_busbill", audited, plain);
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void woffRefusesInTransitOrFullyReversedBillsAndThenTheWholeBatch() {
        final DynamicObject saved = busBill("B1", "A", false);
        final DynamicObject submitted = busBill("B2", "B", false);
        final DynamicObject reversed = busBill("B3", null, true, true);
        final DynamicObject noRows = busBill("B4", null);
        final DynamicObject good = busBill("B5", "C", false);
        // B1 (finance status A) and B2 (B) give the in-transit message, B3 (every row written off)
        // and B4 (no rows) give the already-reversed message, and only B5 is valid.
        final OperationResult result = run("woff", "ar_busbill", saved, submitted, reversed, noRows, good);
        assertFalse(result.isSuccess());
        assertEquals("[存在在途的财务应收单，无法冲回。, 存在在途的财务应收单，无法冲回。, "
                + "已经被冲回的明细分录不需要再次冲回。, 已经被冲回的明细分录不需要再次冲回。]", messages(result).toString());
        // the valid bill is not written off alone
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
    }

    @Test
    public void woffRefusesABillWithAnyInTransitFinanceReceivableAmongSeveral() {
        // an audited finance receivable first, then one still saved
        final DynamicObject bill = busBill("B1", "C", false);
        final DynamicObject saved = saved("ar_finarbill", "billno", "F2", "billstatus", "A");
        BFTrackerServiceHelper.addLink("ar_busbill", (Long) bill.getPkValue(), 0L, "ar_finarbill", (Long) saved.getPkValue(), 0L);
        // The bill now has finance receivables in status C and A; the one in A alone gets it
        // refused, with a single message.
        assertEquals(Collections.singletonList("存在在途的财务应收单，无法冲回。"), messages(run("woff", "ar_busbill", bill)));
    }
}
