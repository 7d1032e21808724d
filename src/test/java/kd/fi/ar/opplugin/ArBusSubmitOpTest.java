/*
 * Runs the submit operation on ar_busbill. setUp gives org O1 an unfinished AR init starting in
 * June 2024 with bad-debt policy allowance and policy type PT1. savedBill saves a standard bill
 * through the save operation before it is submitted. The tests cover fields filled in at submit,
 * and reserve bills in ar_baddebtreservebill created for opening bills and kept in step with them.
 * They also cover the submit validators, including the amount rules that the forceValidateAmt
 * system property switches on.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class ArBusSubmitOpTest extends OpTestSupport {

    private DynamicObject org;
    private DynamicObject customer;
    private DynamicObject cny;
    private DynamicObject billType;
    private DynamicObject policyType;

    @Before
    public void setUp() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        customer = saved("bd_customer", "number", "C1", "name", "Cust1");
        cny = saved("bd_currency", "number", "CNY", "amtprecision", 2);
        billType = saved("bos_billtype", "number", "arbusbill_standard_BT_S");
        final DynamicObject june = saved("bd_period", "begindate", Date.valueOf("2024-06-01"), "enddate", Date.valueOf("2024-06-30"));
        policyType = saved("ar_policytype", "number", "PT1");
        saved("ar_init", "org", org, "curperiod", june, "startperiod", june, "startdate", Date.valueOf("2024-06-01"),
                "isfinishinit", false, "baddebtpolicy", "allowance", "policytype", policyType);
    }

    /** A saved business receivable: 2 x (100 + 13 tax), unit coefficient 10. */
    private DynamicObject savedBill(final DynamicObject org, final Object... header) {
        // Header pairs are applied after the defaults, so they override them, as with billstatus B
        // or an earlier bizdate.
        final DynamicObject bill = newObj("ar_busbill", "org", org, "billtype", billType, "asstacttype", "bd_customer",
                "asstact", customer, "currency", cny, "basecurrency", cny, "exchangerate", BigDecimal.ONE,
                "bizdate", Date.valueOf("2024-06-10"), "isincludetax", true, "billstatus", "A");
        for (int i = 0; i < header.length; i += 2) {
            bill.set((String) header[i], header[i + 1]);
        }
        // e_unitcoefficient 10 is what turns quantity 2 into the e_baseunitqty of 2 × 10 = 20
        // checked later.
        addRow(bill, "entry", "e_quantity", new BigDecimal("2"), "e_taxunitprice", new BigDecimal("113"),
                "e_amount", new BigDecimal("200"), "e_tax", new BigDecimal("26"), "e_recamount", new BigDecimal("226"),
                "e_unitcoefficient", BigDecimal.TEN);
        // Saving through the operation lets the reloaded bill carry whatever save derives, and a
        // failed save stops the test here.
        final OperationResult result = run("save", "ar_busbill", bill);
        assertTrue(messages(result).toString(), result.isSuccess());
        return reload(bill);
    }

    /**
     * Finds reserve bills by the business bill's id in sourcebillid; the field list covers what
     * the asserts read.
     */
    private static DynamicObjectCollection reserves(final DynamicObject bill) {
        return QueryServiceHelper.query("ar_baddebtreservebill", "id,initbaddebtid,policytype,billstatus,unsettleamt,"
                + "unsettlelocalamt,creator,settlestatus", new QFilter[] {new QFilter("sourcebillid", "=", bill.getPkValue())});
    }

    @Test
    public void submitSetsSourceTypeBookDateAndBaseQuantities() {
        // pushed has a source bill type, imported also has billsrctype 1, and manual has neither.
        final DynamicObject pushed = savedBill(org, "sourcebilltype", "sm_salorder");
        final DynamicObject imported = savedBill(org, "sourcebilltype", "sm_salorder", "billsrctype", "1");
        final DynamicObject manual = savedBill(org);
        final OperationResult result = run("submit", "ar_busbill", pushed, imported, manual);
        assertTrue(messages(result).toString(), result.isSuccess());

        final DynamicObject p = reload(pushed);
        // Expected: a bill with sourcebilltype but no billsrctype gets "2", an explicit "1" is
        // kept, and a manual bill ends with an empty string.
        assertEquals("2", p.getString("billsrctype"));
        assertAmt(20, p.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_baseunitqty"));
        assertEquals("1", reload(imported).getString("billsrctype"));
        assertEquals("", reload(manual).getString("billsrctype"));
        assertEquals(Date.valueOf("2024-06-10"), reload(manual).getDate("bookdate"));
        // None of these bills has isperiod set, so none should get a reserve bill.
        assertEquals(0, reserves(pushed).size() + reserves(manual).size());
    }

    @Test
    public void openingBillsGetOneReserveBillPerInitUpdatedOnResubmit() {
        // Only opening should get a reserve bill: adjust is flagged as an adjusting bill, and
        // otherOrg belongs to O2, which has no ar_init record.
        final DynamicObject opening = savedBill(org, "isperiod", true, "bizdate", Date.valueOf("2024-05-15"));
        final DynamicObject adjust = savedBill(org, "isperiod", true, "isadjust", true);
        final DynamicObject otherOrg = savedBill(saved("bos_org", "number", "O2"), "isperiod", true);
        assertTrue(run("submit", "ar_busbill", opening, adjust, otherOrg).isSuccess());

        assertEquals(1, reserves(opening).size());
        final DynamicObject reserve = reserves(opening).get(0);
        assertEquals("B", reserve.getString("billstatus"));
        // The reserve starts at the bill's full 226 in status B, linked to O1's ar_init id and to
        // policy type PT1.
        assertAmt(226, reserve.getBigDecimal("unsettleamt"));
        assertEquals(QueryServiceHelper.queryOne("ar_init", "id", new QFilter[] {new QFilter("org", "=", org.getPkValue())})
                .getLong("id"), reserve.getLong("initbaddebtid"));
        assertEquals(policyType.getPkValue(), reserve.get("policytype"));
        assertEquals(0, reserves(adjust).size() + reserves(otherOrg).size());

        // back to saved, partly invoiced, submitted again: the same reserve bill follows the uninvoiced amount
        final DynamicObject again = reload(opening);
        again.set("billstatus", "A");
        // With 26 already invoiced, the resubmit must update the same reserve bill (same id and
        // creator) to 226 − 26 = 200 rather than create a second one.
        again.set("invoicedamt", new BigDecimal("26"));
        again.set("invoicedlocamt", new BigDecimal("26"));
        SaveServiceHelper.save(new DynamicObject[] {again});
        assertTrue(run("submit", "ar_busbill", reload(opening)).isSuccess());
        final DynamicObjectCollection second = reserves(opening);
        assertEquals(1, second.size());
        assertEquals(reserve.getLong("id"), second.get(0).getLong("id"));
        assertEquals(reserve.getLong("creator"), second.get(0).getLong("creator"));
        assertAmt(200, second.get(0).getBigDecimal("unsettleamt"));

        // a bill drawn from the opening bill makes its reserve bill follow the source's uninvoiced part
        assertTrue(run("submit", "ar_busbill", savedBill(org, "sourcebilltype", "ar_busbill", "sourcebillid", opening.getPkValue()))
                .isSuccess());
        assertEquals("partsettle", reserves(opening).get(0).getString("settlestatus"));
    }

    @Test
    public void validatorsCheckStatusRelatedAmountsAndForcedAmountRules() {
        final DynamicObject unrelated = savedBill(org);
        // 200 unrelated plus nothing related differs from e_recamount 226, so the check fails and
        // the message names row 1.
        unrelated.getDynamicObjectCollection("entry").get(0).set("e_unrelateinvamt", new BigDecimal("200"));
        assertEquals("[暂估应收单明细第1行，未关联开票金额与关联开票金额之和不等于应收金额，请检查后提交。]",
                messages(run("submit", "ar_busbill", unrelated)).toString());

        // a submitted bill is refused unless the operation carries the iswoff variable
        final DynamicObject submitted = savedBill(org, "billstatus", "B");
        assertFalse(run("submit", "ar_busbill", submitted).isSuccess());
        final OperateOption woff = OperateOption.create();
        woff.setVariableValue("iswoff", "false");
        // Even the value "false" lets the submitted bill through.
        assertTrue(OperationServiceHelper.executeOperate("submit", "ar_busbill", new DynamicObject[] {submitted}, woff).isSuccess());

        final DynamicObject invoiced = savedBill(org);
        invoiced.getDynamicObjectCollection("entry").get(0).set("e_invoicedamt", BigDecimal.TEN);
        final DynamicObject wrongHeader = savedBill(org);
        wrongHeader.set("amount", new BigDecimal("999"));
        final DynamicObject planInvoiced = savedBill(org);
        // Each bill gets one plan row with 226 uninvoiced; only planInvoiced has a plan invoiced
        // amount of 5.
        for (final DynamicObject bill : new DynamicObject[] {invoiced, wrongHeader, planInvoiced}) {
            addRow(bill, "planentity", "planpricetax", new BigDecimal("226"), "planpricetaxloc", new BigDecimal("226"),
                    "p_uninvoicedamt", new BigDecimal("226"), "p_uninvoicedlocamt", new BigDecimal("226"),
                    "p_invoicedamt", bill == planInvoiced ? new BigDecimal("5") : BigDecimal.ZERO);
        }
        // The forced amount rules apply only while this property is "true", and finally clears it
        // so that later tests run without it.
        System.setProperty("forceValidateAmt", "true");
        try {
            // Three bills give two messages: invoiced fails on e_invoicedamt 10 and planInvoiced
            // on p_invoicedamt 5, while wrongHeader raises none.
            assertEquals("[明细第1行：已开票金额应等于0，请检查。, 计划行第1行：计划行的已开票金额应等于0，请检查。]",
                    messages(run("submit", "ar_busbill", invoiced, wrongHeader, planInvoiced)).toString());
            assertEquals("A", reload(invoiced).getString("billstatus"));
            // a header total that disagrees with the rows is corrected, not reported
            assertAmt(200, reload(wrongHeader).getBigDecimal("amount"));
        } finally {
            System.clearProperty("forceValidateAmt");
        }
        // Submitted again without the property, the 999 header total stays as it is, so the header
        // correction happens only under forceValidateAmt.
        wrongHeader.set("billstatus", "A");
        wrongHeader.set("amount", new BigDecimal("999"));
        assertTrue(run("submit", "ar_busbill", wrongHeader).isSuccess());
        assertAmt(999, reload(wrongHeader).getBigDecimal("amount"));
    }
}
