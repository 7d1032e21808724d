/*
 * Runs the ar_invoice submit operation on invoices built by invoice and withRow, then checks the
 * reloaded bills or the returned messages. The tests cover serial number and header totals, how
 * the invoicetype text and the invoicetypef7 reference set each other, the quantity cap against a
 * source business receivable with the tolerance flag on, and validators for empty, inconsistent
 * and mixed-sign entries. Organisation, currency and customer are saved before each test and put
 * on every invoice header.
 */
package kd.fi.ar.opplugin.invoice;

import static kd.fi.ar.opplugin.invoice.InvoiceSaveOpTest.dec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ar.OpTestSupport;

public class InvoiceSubmitOpTest extends OpTestSupport {

    private DynamicObject org;
    private DynamicObject currency;
    private DynamicObject customer;

    @Before
    public void baseData() {
        org = saved("bos_org", "number", "O1");
        currency = saved("bd_currency", "number", "CNY");
        customer = saved("bd_customer", "number", "C1");
    }

    /**
     * headValues are read as name/value pairs after the fixed header fields, so a later pair can
     * override one of them. An odd count throws ArrayIndexOutOfBoundsException on the missing
     * value, and a non-String name throws ClassCastException.
     */
    private DynamicObject invoice(final String no, final Object... headValues) {
        final DynamicObject inv = newObj("ar_invoice", "billno", no, "org", org, "bizdate", new Date(), "currency", currency,
                "asstacttype", "bd_customer", "asstact", customer);
        for (int i = 0; i < headValues.length; i += 2) {
            inv.set((String) headValues[i], headValues[i + 1]);
        }
        return inv;
    }

    private static DynamicObject withRow(final DynamicObject inv, final int amount, final int tax) {
        // e_recamount is always amount + tax, so rows made here pass the sum check; for example,
        // 100 and 13 give 113.
        addRow(inv, "entry", "e_amount", dec(amount), "e_tax", dec(tax), "e_recamount", dec(amount + tax));
        return inv;
    }

    @Test
    public void submitSetsSerialNumberTotalsAndInvoiceTypeF7() {
        // Type number 01 is the type that the text SP is expected to resolve to.
        final DynamicObject special = saved("bd_invoicetype", "number", "01");
        final DynamicObject inv = withRow(withRow(invoice("INV1", "invoicetype", "SP"), 100, 13), 50, 6);

        final OperationResult result = run("submit", "ar_invoice", inv);

        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObject after = reload(inv);
        assertFalse(after.getString("serialno").trim().isEmpty());
        assertEquals(special.getPkValue(), after.getDynamicObject("invoicetypef7").getPkValue());
        // 150 = 100 + 50 for amount, and 169 = 113 + 56 for recamount.
        assertAmt(150, after.getBigDecimal("amount"));
        assertAmt(169, after.getBigDecimal("recamount"));
    }

    @Test
    public void invoiceTypeTextFollowsTheF7AndUnknownTextLeavesF7Empty() {
        final DynamicObject plain = saved("bd_invoicetype", "number", "04");
        final DynamicObject custom = saved("bd_invoicetype", "number", "77");
        // byPlain sets both fields; the expectations have the reference win, which rewrites the
        // text SP to PP.
        final DynamicObject byPlain = withRow(invoice("INV1", "invoicetype", "SP", "invoicetypef7", plain), 100, 13);
        final DynamicObject byCustom = withRow(invoice("INV2", "invoicetypef7", custom), 100, 13);
        // XX matches no saved type number, so the text is kept as given and the reference stays
        // null.
        final DynamicObject unknown = withRow(invoice("INV3", "invoicetype", "XX"), 100, 13);

        assertTrue(run("submit", "ar_invoice", byPlain, byCustom, unknown).isSuccess());

        assertEquals("PP", reload(byPlain).getString("invoicetype"));
        assertEquals("77", reload(byCustom).getString("invoicetype"));
        assertEquals("XX", reload(unknown).getString("invoicetype"));
        assertNull(reload(unknown).getDynamicObject("invoicetypef7"));
    }

    @Test
    public void invoiceOverItsSourceBusinessBillIsRefusedEvenInToleranceMode() {
        // This is the same flag that lets save pass in InvoiceSaveOpTest. It is cleared in finally
        // because system properties are shared by the whole JVM.
        System.setProperty("busPaysecurityUseTolerance", "true");
        try {
            // The invoice draws 12 units from a source row of 10, so the message quotes 12 against
            // 10.
            final DynamicObject inv = InvoiceSaveOpTest.drawFromBusBill(invoice("INV1"), 12);
            final OperationResult result = run("submit", "ar_invoice", inv);
            assertFalse(result.isSuccess());
            assertTrue(messages(result).toString(), messages(result).get(0).contains("数量累计12超过源单数量10"));
        } finally {
            System.clearProperty("busPaysecurityUseTolerance");
        }
    }

    @Test
    public void submitValidatorsRefuseEmptyInconsistentAndMixedSignInvoices() {
        final DynamicObject empty = invoice("INV1");
        final DynamicObject inconsistent = invoice("INV2");
        // 100 + 13 = 113, but the row states 100, so row 1 fails the sum check.
        addRow(inconsistent, "entry", "e_amount", dec(100), "e_tax", dec(13), "e_recamount", dec(100));
        // One row totals 113 and the other −56, so the signs of the rows disagree.
        final DynamicObject mixed = withRow(withRow(invoice("INV3"), 100, 13), -50, -6);
        final DynamicObject ok = withRow(invoice("INV5"), 100, 13);

        final OperationResult result = run("submit", "ar_invoice", empty, inconsistent, mixed, ok);

        // All three faulty invoices are refused in the same call, and only ok is saved.
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(ok.getPkValue(), result.getSuccessPkIds().get(0));
        final List<String> messages = messages(result);
        assertTrue(messages.toString(), messages.contains("发票明细不能为空。"));
        assertTrue(messages.toString(), messages.contains("发票明细第1行价税合计不等于金额与税额之和。"));
        assertTrue(messages.toString(), messages.contains("发票明细行的价税合计方向不一致。"));
    }
}
