/*
 * Exercises the ar_invoice save operation through run and reload. Each test builds unsaved bills
 * with newObj and addRow, saves them in one call, and checks either the stored result or the
 * returned messages. The tests cover serial-number assignment and header totals, the quantity cap
 * against a source business receivable and its tolerance flag, the refusal of imported invoices
 * dated before the organisation's current date, and header totals after saves that append entry
 * rows. A fresh organisation is saved before each test.
 */
package kd.fi.ar.opplugin.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class InvoiceSaveOpTest extends OpTestSupport {

    /**
     * Saved organisation, set by baseData before each test; every invoice built here points to it.
     */
    private DynamicObject org;

    @Before
    public void baseData() {
        org = saved("bos_org", "number", "O1");
    }

    /**
     * Builds from the text form, so dec(113) is exactly 113 with scale 0; a null argument throws
     * NullPointerException from toString.
     */
    static BigDecimal dec(final Object v) {
        return new BigDecimal(v.toString());
    }

    /** A business receivable with one row of 10 units for 1130, and the invoice drawing qty units of it. */
    static DynamicObject drawFromBusBill(final DynamicObject inv, final int qty) {
        // The source bill is saved first so that busRow has a primary key for e_srcentryid to
        // point to.
        final DynamicObject bus = newObj("ar_busbill", "billno", "BUS1");
        final DynamicObject busRow = addRow(bus, "entry", "e_quantity", BigDecimal.TEN, "e_recamount", dec(1130));
        SaveServiceHelper.save(new DynamicObject[] {bus});
        inv.set("sourcebilltype", "ar_busbill");
        // Amounts scale with qty at 100 per unit plus 13 tax. For example, qty 12 gives 1200, 156
        // and 1356 against a source row of 10 units for 1130.
        addRow(inv, "entry", "e_srcentryid", busRow.getPkValue(), "e_quantity", BigDecimal.valueOf(qty),
                "e_amount", dec(100 * qty), "e_tax", dec(13 * qty), "e_recamount", dec(113 * qty));
        // Only the source bill is saved here; the invoice stays unsaved so the caller's operation
        // saves or refuses it.
        return inv;
    }

    private DynamicObject drawn(final int qty) {
        // Each call also creates and saves a new source bill BUS1, so every save in the tolerance
        // test draws from its own source row.
        return drawFromBusBill(newObj("ar_invoice", "billno", "INV1", "org", org), qty);
    }

    @Test
    public void saveAssignsSerialNumberAndHeaderTotals() {
        // An exchange rate of 2 makes the local total twice the bill total.
        final DynamicObject inv = newObj("ar_invoice", "billno", "INV1", "org", org, "exchangerate", dec(2));
        addRow(inv, "entry", "e_amount", dec(100), "e_tax", dec(13));
        addRow(inv, "entry", "e_amount", dec(200), "e_tax", dec(26));
        // keep already has a serial number that must survive the save. other holds only spaces,
        // which the expectations treat as empty.
        final DynamicObject keep = newObj("ar_invoice", "billno", "INV2", "org", org, "serialno", "SN-1");
        final DynamicObject other = newObj("ar_invoice", "billno", "INV3", "org", org, "serialno", "  ");

        // All three bills go through one save call, so serial numbers assigned within a single
        // batch must still differ.
        final OperationResult result = run("save", "ar_invoice", inv, keep, other);

        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObject after = reload(inv);
        assertFalse(after.getString("serialno").trim().isEmpty());
        assertNotEquals(after.getString("serialno"), reload(other).getString("serialno"));
        assertFalse(reload(other).getString("serialno").trim().isEmpty());
        assertEquals("SN-1", reload(keep).getString("serialno"));
        final DynamicObjectCollection rows = after.getDynamicObjectCollection("entry");
        // Row totals are filled as amount plus tax: 100 + 13 = 113 and 200 + 26 = 226.
        assertAmt(113, rows.get(0).getBigDecimal("e_recamount"));
        assertAmt(226, rows.get(1).getBigDecimal("e_recamount"));
        // The header sums are amount 300 and tax 39, giving recamount 339; reclocalamt is 339 × 2
        // = 678 at the exchange rate of 2.
        assertAmt(300, after.getBigDecimal("amount"));
        assertAmt(39, after.getBigDecimal("tax"));
        assertAmt(339, after.getBigDecimal("recamount"));
        assertAmt(678, after.getBigDecimal("reclocalamt"));
    }

    @Test
    public void invoiceOverItsSourceBusinessBillIsRefusedUnlessToleranceModeIsOn() {
        // The invoice draws 12 units against the 10 on the source row, so save is refused with a
        // message naming BUS1.
        final OperationResult refused = run("save", "ar_invoice", drawn(12));
        assertFalse(refused.isSuccess());
        assertTrue(messages(refused).toString(), messages(refused).get(0).contains("超出来源暂估应收单BUS1"));

        // Drawing exactly the source quantity is accepted.
        assertTrue(run("save", "ar_invoice", drawn(10)).isSuccess());

        // System properties are shared by the whole JVM, so the flag is cleared in finally; this
        // keeps it from reaching other tests even when the assertion fails.
        System.setProperty("busPaysecurityUseTolerance", "true");
        try {
            assertTrue(run("save", "ar_invoice", drawn(12)).isSuccess());
        } finally {
            System.clearProperty("busPaysecurityUseTolerance");
        }
    }

    @Test
    public void importedInvoiceDatedBeforeTheOrgsCurrentDateIsRefused() {
        // This sets the organisation's current date. early is dated one day before it and onTime
        // on that same day.
        saved("ar_init", "org", org, "currentdate", Date.valueOf("2024-07-01"));
        final DynamicObject expense = saved("er_expenseitemedit", "number", "E1");
        final DynamicObject early = newObj("ar_invoice", "billno", "INV1", "org", org, "billsrctype", "1", "invoicetype", "OTHER",
                "expense", expense, "recamount", dec(113), "bizdate", Date.valueOf("2024-06-30"));
        final DynamicObject onTime = newObj("ar_invoice", "billno", "INV2", "org", org, "billsrctype", "1", "invoicetype", "OTHER",
                "expense", expense, "recamount", dec(113), "bizdate", Date.valueOf("2024-07-01"));

        final OperationResult result = run("save", "ar_invoice", early, onTime);

        // Only early is refused, with a message quoting the current date; onTime is the single
        // saved id.
        assertEquals(Collections.singletonList("业务日期应晚于或等于组织月末关账的当前日期“2024-07-01”。"), messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(onTime.getPkValue(), result.getSuccessPkIds().get(0));
    }

    @Test
    public void appendedRowBatchesAccumulateHeaderTotals() {
        final DynamicObject inv = newObj("ar_invoice", "billno", "INV1", "org", org);
        addRow(inv, "entry", "e_amount", dec(100), "e_tax", dec(13), "e_recamount", dec(113));
        // The first save stores one row worth 113 before any appending starts.
        assertTrue(run("save", "ar_invoice", inv).isSuccess());
        final OperateOption append = OperateOption.create();
        append.setVariableValue("bos_save_appendentryrows", "true");

        for (int batch = 1; batch <= 2; batch++) {
            // Reusing inv's primary key as id aims each batch at the stored bill. Each batch
            // carries header totals of 200, 26 and 226 that match its single row.
            final DynamicObject rows = newObj("ar_invoice", "id", inv.getPkValue(), "billno", "INV1", "org", org,
                    "amount", dec(200), "tax", dec(26), "recamount", dec(226));
            addRow(rows, "entry", "e_amount", dec(200), "e_tax", dec(26), "e_recamount", dec(226));
            final OperationResult result = OperationServiceHelper.executeOperate("save", "ar_invoice",
                    new DynamicObject[] {rows}, append);
            assertTrue(messages(result).toString(), result.isSuccess());
        }

        final DynamicObject after = reload(inv);
        // the first batch has nothing cached: its own totals; the second adds them
        assertAmt(452, after.getBigDecimal("recamount"));
        assertAmt(400, after.getBigDecimal("amount"));
        assertAmt(52, after.getBigDecimal("tax"));
    }
}
