/*
 * Exercises the coordinationapadjust operation on a finance receivable. Through chain, each test
 * builds an audited receivable S, an internal payable P linked to S in one of two directions, and
 * an audited adjusting receivable D that points at S's row. adjust then runs the operation on D
 * and loads the payables whose source header is P. The tests check the status, amounts, rows, plan
 * and due date of the one adjusting payable, and that a second run or an unaudited D is refused.
 * setUp saves the two orgs, the two trading partners and a 2-decimal currency for every chain.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class CoordinationApAdjustOpTest extends OpTestSupport {

    /**
     * System property the tests set to choose the adjusting payable's status: "B" and "A" come
     * back as given, and with it unset the payable is expected to end audited ("C").
     */
    private static final String STATUS = "coordinationApAdjustBillStatus";
    private DynamicObject arOrg;
    private DynamicObject apOrg;
    private DynamicObject customer;
    private DynamicObject supplier;
    private DynamicObject cny;

    @Before
    public void setUp() {
        arOrg = saved("bos_org", "number", "O1");
        apOrg = saved("bos_org", "number", "O2");
        // The customer's internal company is the payable org and the supplier's is the receivable
        // org, so each side names the other org as its counterparty.
        customer = saved("bd_customer", "number", "C1", "internal_company", apOrg);
        supplier = saved("bd_supplier", "number", "V1", "internal_company", arOrg);
        cny = saved("bd_currency", "number", "CNY", "amtprecision", 2);
    }

    /**
     * The original receivable S and its internal payable P (made from S, or S made from P) and the audited
     * price-difference receivable D adjusting S's row by 10 + 1.30 tax; returns {D, P}.
     */
    private DynamicObject[] chain(final boolean receivableFromPayable) {
        final DynamicObject payable = newObj("ap_finapbill", "org", apOrg, "billstatus", "C", "asstacttype", "bd_supplier",
                "asstact", supplier, "currency", cny, "basecurrency", cny, "exchangerate", BigDecimal.ONE,
                "duedate", Date.valueOf("2024-07-10"));
        final DynamicObject apRow = addRow(payable, "detailentry", "e_amount", new BigDecimal("100"));
        final DynamicObject source = newObj("ar_finarbill", "org", arOrg, "billstatus", "C", "asstacttype", "bd_customer",
                "asstact", customer);
        final DynamicObject arRow = addRow(source, "entry", "e_amount", new BigDecimal("100"));
        // Saved before linking so that both bills and their rows have the primary keys that the
        // links below copy.
        SaveServiceHelper.save(new DynamicObject[] {payable, source});
        // true makes S point at P and its row; false makes P point at S and adds a second P row
        // whose source entry 999 matches no row of S.
        if (receivableFromPayable) {
            source.set("sourcebilltype", "ap_finapbill");
            source.set("sourcebillid", payable.getPkValue());
            arRow.set("e_srcid", payable.getPkValue());
            arRow.set("e_srcentryid", apRow.getPkValue());
        } else {
            payable.set("sourcebilltype", "ar_finarbill");
            payable.set("sourcebillid", source.getPkValue());
            apRow.set("e_sourcebillentryid", arRow.getPkValue());
            addRow(payable, "detailentry", "e_sourcebillentryid", 999L, "e_amount", new BigDecimal("50"));
        }
        // D carries billsrctype "4" and names S as its source; the adjusting payable is expected
        // to carry the same billsrctype.
        final DynamicObject adjust = newObj("ar_finarbill", "org", arOrg, "billstatus", "C", "billsrctype", "4",
                "sourcebilltype", "ar_finarbill", "sourcebillid", source.getPkValue());
        // A row of 10 plus tax 1.3, with equal transaction and local amounts, so the payable
        // should total 10 + 1.3 = 11.3.
        addRow(adjust, "entry", "e_srcid", source.getPkValue(), "e_srcentryid", arRow.getPkValue(), "e_amount", BigDecimal.TEN,
                "e_localamt", BigDecimal.TEN, "e_tax", new BigDecimal("1.3"), "e_taxlocalamt", new BigDecimal("1.3"));
        // This second save stores the links set after the first save, together with D.
        SaveServiceHelper.save(new DynamicObject[] {payable, source, adjust});
        // D is reloaded so the operation works on the stored bill; P is only needed for its key in
        // the query.
        return new DynamicObject[] {reload(adjust), payable};
    }

    /** Runs the adjustment on D under the configured status; returns the adjusting payables made from P. */
    private static DynamicObject[] adjust(final DynamicObject[] chain, final String status) {
        // null leaves the property unset so that the operation's default status applies.
        if (status != null) {
            System.setProperty(STATUS, status);
        }
        try {
            final OperationResult result = run("coordinationapadjust", "ar_finarbill", chain[0]);
            assertTrue(messages(result).toString(), result.isSuccess());
        } finally {
            // Cleared even when the run or its assertion fails, so the property never reaches
            // later tests.
            System.clearProperty(STATUS);
        }
        // Filtering on source type ap_finapbill and P's key finds only payables made from P, never
        // P or S themselves.
        return BusinessDataServiceHelper.load("ap_finapbill", null, new QFilter[] {
            new QFilter("sourcebilltype", "=", "ap_finapbill"), new QFilter("sourcebillid", "=", chain[1].getPkValue())});
    }

    @Test
    public void adjustPushesSavesSubmitsAndAuditsAnAdjustingPayable() {
        final DynamicObject[] chain = chain(false);
        final DynamicObject[] adjusts = adjust(chain, null);
        assertEquals(1, adjusts.length);
        final DynamicObject ap = adjusts[0];
        assertEquals("C", ap.getString("billstatus"));
        assertEquals("4", ap.getString("billsrctype"));
        assertEquals("adjustinv", ap.getString("adjusttype"));
        assertTrue(ap.getBoolean("relationpay"));
        assertAmt(10, ap.getBigDecimal("amount"));
        assertAmt("1.3", ap.getBigDecimal("tax"));
        // The price-tax total is amount plus tax, 10 + 1.3 = 11.3, and the adjusted local amount
        // matches it.
        assertAmt("11.3", ap.getBigDecimal("pricetaxtotal"));
        assertAmt("11.3", ap.getBigDecimal("adjustlocalamt"));
        // the payable row no receivable row maps to is dropped
        final DynamicObjectCollection rows = ap.getDynamicObjectCollection("detailentry");
        assertEquals(1, rows.size());
        // The kept row is the one mapped to S's row, and all 11.3 of it is left uninvoiced.
        assertAmt("11.3", rows.get(0).getBigDecimal("e_uninvoicedamt"));
        final DynamicObjectCollection plans = ap.getDynamicObjectCollection("planentity");
        assertEquals(1, plans.size());
        assertAmt("11.3", plans.get(0).getBigDecimal("planpricetax"));
        // The due date is expected to be copied from P.
        assertEquals(Date.valueOf("2024-07-10"), ap.getDate("duedate"));

        // the same adjustment cannot be made twice
        final OperationResult again = run("coordinationapadjust", "ar_finarbill", reload(chain[0]));
        assertFalse(again.isSuccess());
        assertTrue(messages(again).toString(), messages(again).get(0).startsWith("操作失败。请检查财务应收单是否满足以下条件："));
    }

    @Test
    public void adjustFollowsReceivablesMadeFromPayablesAndTheConfiguredStatus() {
        // With S made from P, the payable is still found through P and takes status "B" from the
        // property.
        final DynamicObject[] fromAp = adjust(chain(true), "B");
        assertEquals(1, fromAp.length);
        assertEquals("B", fromAp[0].getString("billstatus"));
        assertAmt("11.3", fromAp[0].getBigDecimal("pricetaxtotal"));
        assertEquals("A", adjust(chain(false), "A")[0].getString("billstatus"));

        // only an audited price-difference receivable can be adjusted
        final DynamicObject[] submitted = chain(false);
        // D is changed to submitted only in memory and passed straight to the run, which must
        // refuse it.
        submitted[0].set("billstatus", "B");
        assertFalse(run("coordinationapadjust", "ar_finarbill", submitted[0]).isSuccess());
    }
}
