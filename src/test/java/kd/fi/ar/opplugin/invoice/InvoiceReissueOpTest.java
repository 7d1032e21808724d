/*
 * Exercises reissue on red invoices marked for abandon-and-reissue. redInvoice saves a blue
 * invoice with one row (amount 1000, quantity 10, half of both verified), a red invoice with one
 * negative row that names the blue one as its source, and a row link from blue to red. Reissue
 * adds the red row's amount and quantity to the linked blue row's verified values, takes them from
 * the unverified ones, and then sets the blue invoicestatus. The observed statuses are 7 at 800
 * verified out of 1000 and 8 once the verified total of all blue rows equals recamount. Red rows
 * without a link are left out, and an over-flush is refused.
 */
package kd.fi.ar.opplugin.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class InvoiceReissueOpTest extends OpTestSupport {

    /**
     * Set by redInvoice or directly in a test, so the test can change and reload the blue invoice
     * afterwards.
     */
    private DynamicObject blue;

    private DynamicObject redInvoice(final String amount) {
        blue = newObj("ar_invoice", "billno", "BLUE", "recamount", new BigDecimal("1000"));
        addRow(blue, "entry", "e_recamount", new BigDecimal("1000"), "e_quantity", new BigDecimal("10"),
                "e_verifiedwriteoffamt", new BigDecimal("500"), "e_unverifiedwriteoffamt", new BigDecimal("500"),
                "e_verifiedwriteoffqty", new BigDecimal("5"), "e_unverifiedwriteoffqty", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[] {blue});
        final DynamicObject red = newObj("ar_invoice", "billno", "RED", "redinvoice", true, "isabandonreissue", true,
                "sourcebillid", blue.getPkValue());
        addRow(red, "entry", "e_recamount", new BigDecimal(amount).negate(), "e_quantity", new BigDecimal("-3"));
        SaveServiceHelper.save(new DynamicObject[] {red});
        // The row-level link is what joins each red row to its blue row; the primary keys are cast
        // to Long for the call.
        BFTrackerServiceHelper.addLink("ar_invoice", (Long) blue.getPkValue(),
                blue.getDynamicObjectCollection("entry").get(0).getLong("id"), "ar_invoice", (Long) red.getPkValue(),
                red.getDynamicObjectCollection("entry").get(0).getLong("id"));
        return red;
    }

    @Test
    public void reissueWritesRedAmountBackToBlueInvoice() {
        // 500 + 300 = 800 verified, 500 - 300 = 200 unverified, 5 + 3 = 8 verified quantity,
        // giving status 7.
        final DynamicObject red = redInvoice("300");
        assertTrue(run("reissue", "ar_invoice", reload(red)).isSuccess());
        final DynamicObject blueEntry = reload(blue).getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("800").compareTo(blueEntry.getBigDecimal("e_verifiedwriteoffamt")));
        assertEquals(0, new BigDecimal("200").compareTo(blueEntry.getBigDecimal("e_unverifiedwriteoffamt")));
        assertEquals(0, new BigDecimal("8").compareTo(blueEntry.getBigDecimal("e_verifiedwriteoffqty")));
        assertEquals(7, reload(blue).getInt("invoicestatus"));
    }

    @Test
    public void reissueSumsTheVerifiedAmountsOfAllBlueRows() {
        blue = newObj("ar_invoice", "billno", "BLUE", "recamount", new BigDecimal("1000"));
        final DynamicObject red = newObj("ar_invoice", "billno", "RED", "redinvoice", true, "isabandonreissue", true);
        for (int i = 0; i < 2; i++) {
            // Both blue rows have 500 with 200 verified, and each red row reverses 300. The red
            // source id is set after the blue save, once the blue primary key exists.
            addRow(blue, "entry", "e_recamount", new BigDecimal("500"), "e_verifiedwriteoffamt", new BigDecimal("200"));
            addRow(red, "entry", "e_recamount", new BigDecimal("-300"), "e_quantity", BigDecimal.ONE.negate());
        }
        SaveServiceHelper.save(new DynamicObject[] {blue});
        red.set("sourcebillid", blue.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {red});
        // Each red row is linked to the blue row with the same index.
        for (int i = 0; i < 2; i++) {
            BFTrackerServiceHelper.addLink("ar_invoice", (Long) blue.getPkValue(), blue.getDynamicObjectCollection("entry").get(i).getLong("id"),
                    "ar_invoice", (Long) red.getPkValue(), red.getDynamicObjectCollection("entry").get(i).getLong("id"));
        }
        // each row ends at 500 verified: 1000 in all, the whole blue amount
        assertTrue(run("reissue", "ar_invoice", reload(red)).isSuccess());
        assertEquals(8, reload(blue).getInt("invoicestatus"));
    }

    @Test
    public void reissueStatusCountsBlueRowsTheRedInvoiceDoesNotReverse() {
        final DynamicObject red = redInvoice("500");   // the first row ends fully verified: 1000
        // The added blue row of 200, already fully verified, has no red link but still counts
        // toward the status: 1000 + 200 = 1200, equal to the new recamount.
        blue.set("recamount", new BigDecimal("1200"));
        addRow(blue, "entry", "e_recamount", new BigDecimal("200"), "e_verifiedwriteoffamt", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[] {blue});
        assertTrue(run("reissue", "ar_invoice", reload(red)).isSuccess());
        assertEquals(8, reload(blue).getInt("invoicestatus"));
    }

    @Test
    public void reissueStatusFollowsTheRedAmountWrittenOverANegativeVerifiedAmount() {
        final DynamicObject red = redInvoice("1000");
        // A negative verified amount of -100 is replaced by the red amount, so the row ends at
        // 1000 and not 900.
        blue.getDynamicObjectCollection("entry").get(0).set("e_verifiedwriteoffamt", new BigDecimal("-100"));
        SaveServiceHelper.save(new DynamicObject[] {blue});
        assertTrue(run("reissue", "ar_invoice", reload(red)).isSuccess());
        assertAmt(1000, reload(blue).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_verifiedwriteoffamt"));
        assertEquals(8, reload(blue).getInt("invoicestatus"));
    }

    @Test
    public void reissueLeavesRedRowsThatDoNotLeadToTheBlueInvoice() {
        final DynamicObject red = redInvoice("300");
        // This row has no link, so only the first row's 300 reaches the blue invoice and the run
        // still succeeds.
        addRow(red, "entry", "e_recamount", new BigDecimal("-50"), "e_quantity", BigDecimal.ONE.negate());
        SaveServiceHelper.save(new DynamicObject[] {red});
        final OperationResult result = run("reissue", "ar_invoice", reload(red));
        assertTrue(messages(result).toString(), result.isSuccess());
        assertAmt(800, reload(blue).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_verifiedwriteoffamt"));
    }

    @Test
    public void reissueRefusesRedFlushOverTheBlueAmount() {
        // 500 already verified plus 600 red would pass the row's amount of 1000, so the run is
        // refused.
        final DynamicObject red = redInvoice("600");
        final OperationResult result = run("reissue", "ar_invoice", reload(red));
        assertFalse(result.isSuccess());
        assertTrue(messages(result).toString().contains("不允许超额红冲"));
    }
}
