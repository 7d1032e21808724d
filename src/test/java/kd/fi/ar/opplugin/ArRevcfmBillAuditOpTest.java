/*
 * Tests the audit of revenue confirmation bills and, on audited bills, the inventory-cost check.
 * Shared base data is an organization, a PCS unit, a material whose base unit is PCS, and a
 * standard bill type. Helpers save sales-out bills, confirmation bills with one row of qty units
 * at 113 per unit, red reversal bills, and row-level BOTP links between them. Each test audits one
 * or more bills and then reloads them. It then queries ar_verifyrecord by confirmation id to check
 * verify status, verified quantities and amounts, and which upstream bill each record names.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class ArRevcfmBillAuditOpTest extends OpTestSupport {

    private DynamicObject org;
    private DynamicObject pcs;
    private DynamicObject material;
    private DynamicObject standard;

    @Before
    public void baseData() {
        org = saved("bos_org", "number", "O1");
        pcs = saved("bd_measureunit", "number", "PCS");
        material = saved("bd_material", "number", "M1", "baseunit", pcs);
        standard = saved("bos_billtype", "number", "ar_revcfmbill_BT_S");
    }

    /**
     * Parses yyyy-MM-dd in the default time zone and is package-visible so the unverify tests
     * share the same dates. A bad string surfaces as IllegalArgumentException, so callers need not
     * handle a checked exception.
     */
    static Date day(final String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Saves an audited (status C) sales-out with one 10-unit row. The row's mainbillnumber carries
     * the core bill number, and the logistics flag marks the row as a logistics bill.
     */
    private DynamicObject salOut(final String coreNo, final boolean logistics) {
        final DynamicObject bill = newObj("im_saloutbill", "billno", "S" + coreNo, "billstatus", "C");
        addRow(bill, "billentry", "material", material, "qty", BigDecimal.TEN, "mainbillnumber", coreNo, "logisticsbill", logistics);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Saves a submitted (B), unverified confirmation with one row of qty units, all unverified, at
     * 113 per unit, so qty 10 gives 1130. rowValues are name-value pairs that override fields of
     * that row.
     */
    private DynamicObject revBill(final String no, final DynamicObject billType, final String srcType, final int qty,
            final Object... rowValues) {
        final DynamicObject bill = newObj("ar_revcfmbill", "billno", no, "org", org, "billtype", billType, "billstatus", "B",
                "bizdate", day("2024-03-05"), "sourcebilltype", srcType, "verifystatus", "unverify");
        final DynamicObject row = addRow(bill, "entry", "e_material", material, "e_measureunit", pcs,
                "e_quantity", BigDecimal.valueOf(qty), "e_unverifyqty", BigDecimal.valueOf(qty),
                "e_unverifyamt", BigDecimal.valueOf(113L * qty), "e_recamount", BigDecimal.valueOf(113L * qty));
        for (int i = 0; i < rowValues.length; i += 2) {
            row.set((String) rowValues[i], rowValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * A red reversal is a confirmation with a -10 row, flagged written-off, whose sourcebillid
     * points at the blue bill. It is saved again because revBill already saved it before these
     * fields were set.
     */
    private DynamicObject reversal(final String no, final DynamicObject blue) {
        final DynamicObject red = revBill(no, standard, "ar_revcfmbill", -10);
        red.set("iswrittenoff", true);
        red.set("sourcebillid", blue.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {red});
        return red;
    }

    /** Row link from the sales-out bill's first row to the confirmation's first row. */
    private static void link(final DynamicObject sal, final DynamicObject bill) {
        BFTrackerServiceHelper.addLink("im_saloutbill", sal.getLong("id"), sal.getDynamicObjectCollection("billentry").get(0).getLong("id"),
                "ar_revcfmbill", bill.getLong("id"), bill.getDynamicObjectCollection("entry").get(0).getLong("id"));
    }

    /**
     * Finds verify records having a row whose e_billid is the given confirmation.
     */
    private static DynamicObjectCollection records(final String fields, final Object billId) {
        return QueryServiceHelper.query("ar_verifyrecord", fields, new QFilter[] {new QFilter("entry.e_billid", "=", billId)});
    }

    private static DynamicObject row(final DynamicObject bill) {
        return reload(bill).getDynamicObjectCollection("entry").get(0);
    }

    @Test
    public void auditSetsBookDateAndCoefficientAndVerifiesBotpLinkedSalesOut() {
        // The current period begins 2024-04-01, later than the bill's bizdate of 2024-03-05, and
        // audit is expected to set bookdate to that period start.
        final DynamicObject period = saved("bd_period", "begindate", day("2024-04-01"));
        saved("ar_init", "org", org, "curperiod", period);
        final DynamicObject box = saved("bd_measureunit", "number", "BOX");
        // One BOX converts to 12 PCS, so a row in BOX against a PCS base unit expects coefficient
        // 12.
        saved("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs,
                "numerator", new BigDecimal(12), "denominator", BigDecimal.ONE);
        final DynamicObject sal = salOut("SO1", false);
        final DynamicObject bill = revBill("R1", standard, "im_saloutbill", 10, "e_measureunit", box);
        link(sal, bill);

        final OperationResult result = run("audit", "ar_revcfmbill", reload(bill));

        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObject after = reload(bill);
        assertEquals(day("2024-04-01"), after.getDate("bookdate"));
        assertEquals("verified", after.getString("verifystatus"));
        final DynamicObject row = after.getDynamicObjectCollection("entry").get(0);
        assertAmt(12, row.getBigDecimal("e_unitcoefficient"));
        assertAmt(10, row.getBigDecimal("e_verifiedqty"));
        // 10 units at 113 gives 1130, all verified, so the unverified amount drops to 0 and the
        // single record carries 1130.
        assertAmt(1130, row.getBigDecimal("e_verifiedamt"));
        assertAmt(0, row.getBigDecimal("e_unverifyamt"));
        final DynamicObjectCollection recs = records("billid,entry.e_verifyamt amt", bill.getPkValue());
        assertEquals(1, recs.size());
        assertEquals(sal.getLong("id"), recs.get(0).getLong("billid"));
        assertAmt(1130, recs.get(0).getBigDecimal("amt"));
    }

    @Test
    public void eachBotpLinkedConfirmationIsVerifiedOnlyAgainstItsOwnSalesOut() {
        // The sales-out bills are created in the opposite order to the confirmations they belong
        // to, so each record has to follow its own row link.
        final DynamicObject salOfR2 = salOut("SO1", false);
        final DynamicObject salOfR1 = salOut("SO2", false);
        final DynamicObject r1 = revBill("R1", standard, "im_saloutbill", 10);
        final DynamicObject r2 = revBill("R2", standard, "im_saloutbill", 10);
        link(salOfR1, r1);
        link(salOfR2, r2);
        // a bill-level link names no row of the confirmation: it does not count
        BFTrackerServiceHelper.addLink("im_saloutbill", salOfR2.getLong("id"), 0L, "ar_revcfmbill", r1.getLong("id"), 0L);

        assertTrue(run("audit", "ar_revcfmbill", reload(r1), reload(r2)).isSuccess());

        assertEquals(salOfR1.getLong("id"), records("billid", r1.getPkValue()).get(0).getLong("billid"));
        assertEquals(salOfR2.getLong("id"), records("billid", r2.getPkValue()).get(0).getLong("billid"));
    }

    @Test
    public void eachRowVerifiedAgainstOneSalesOutIsCostedOnItsOwn() {
        final DynamicObject sal = salOut("SO1", false);
        // A second sales-out row of 4 makes the sales-out total 14 units against two confirmation
        // rows of 10 and 4.
        addRow(sal, "billentry", "material", material, "qty", new BigDecimal(4), "mainbillnumber", "SO1");
        SaveServiceHelper.save(new DynamicObject[] {sal});
        final DynamicObject bill = revBill("R1", standard, "im_saloutbill", 10);
        addRow(bill, "entry", "e_material", material, "e_measureunit", pcs, "e_quantity", new BigDecimal(4),
                "e_unverifyqty", new BigDecimal(4), "e_unverifyamt", new BigDecimal(452), "e_recamount", new BigDecimal(452));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        link(sal, bill);
        BFTrackerServiceHelper.addLink("im_saloutbill", sal.getLong("id"), sal.getDynamicObjectCollection("billentry").get(1).getLong("id"),
                "ar_revcfmbill", bill.getLong("id"), bill.getDynamicObjectCollection("entry").get(1).getLong("id"));
        assertTrue(run("audit", "ar_revcfmbill", reload(bill)).isSuccess());
        final DynamicObject cost = newObj("cal_costrecord", "bizbillid", sal.getPkValue());
        // The cost record gives 700 for 14 base units, which is 50 per unit, so 10 units cost 500
        // and 4 units cost 200.
        addRow(cost, "entry", "baseqty", new BigDecimal(14), "actualcost", new BigDecimal(700));
        SaveServiceHelper.save(new DynamicObject[] {cost});
        final DynamicObject audited = reload(bill);
        audited.getDynamicObjectCollection("entry").get(0).set("e_inventorycost", new BigDecimal(500));
        audited.getDynamicObjectCollection("entry").get(1).set("e_inventorycost", new BigDecimal(200));
        SaveServiceHelper.save(new DynamicObject[] {audited});

        // Costs of 500 and 200 match each row's own share, so the check returns no messages.
        assertTrue(messages(run("checkinventorycost", "ar_revcfmbill", reload(bill))).isEmpty());
        // 201 differs from the expected 200, so only the second row is reported.
        audited.getDynamicObjectCollection("entry").get(1).set("e_inventorycost", new BigDecimal(201));
        SaveServiceHelper.save(new DynamicObject[] {audited});
        assertEquals(Collections.singletonList("明细第2行，存货成本与存货核算的实际成本不等，请重新获取成本。"),
                messages(run("checkinventorycost", "ar_revcfmbill", reload(bill))));
    }

    @Test
    public void logisticsUpstreamFallsToCoreBillPassAndIneligibleBillsStayUnverified() {
        // Empty core number with the logistics flag: this BOTP-linked upstream is not the bill the
        // record is expected to name.
        final DynamicObject logistic = salOut("", true);
        final DynamicObject byCore = salOut("SO7", false);
        // e_corebillno SO7 lets the audit fall back to the sales-out whose row mainbillnumber is
        // SO7.
        final DynamicObject viaLogistics = revBill("R1", standard, "im_saloutbill", 10, "e_corebillno", "SO7");
        link(logistic, viaLogistics);
        // A different bill type and an empty source type; it is expected to stay unverified with
        // no records even though it names SO7.
        final DynamicObject adjust = revBill("R3", saved("bos_billtype", "number", "ar_revcfmbill_borrowar_BT_S"), "", 10,
                "e_corebillno", "SO7");

        final OperationResult result = run("audit", "ar_revcfmbill", reload(viaLogistics), reload(adjust));

        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObjectCollection recs = records("billid", viaLogistics.getPkValue());
        assertEquals(1, recs.size());
        assertEquals(byCore.getLong("id"), recs.get(0).getLong("billid"));
        assertEquals("verified", reload(viaLogistics).getString("verifystatus"));
        assertTrue(records("id", adjust.getPkValue()).isEmpty());
        assertEquals("unverify", reload(adjust).getString("verifystatus"));
    }

    @Test
    public void reversalRedVerifiesExistingRecordsOrOffsetsItsBlueBillOnTheReversedReceivableDates() {
        // blue bill already verified against a sales-out bill: its records are red-flushed onto the reversal
        final DynamicObject sal = salOut("SO1", false);
        final DynamicObject verifiedBlue = revBill("B1", standard, "im_saloutbill", 10);
        link(sal, verifiedBlue);
        assertTrue(run("audit", "ar_revcfmbill", reload(verifiedBlue)).isSuccess());
        // reversal needs the blue bill's primary key, so the blue bill is audited first.
        final DynamicObject red1 = reversal("R1", verifiedBlue);
        // blue bill not verified, issued from a receivable that was reversed: red and blue offset each other
        final DynamicObject fin = saved("ar_finarbill", "billno", "F1");
        // The reversed receivable of F1 has bizdate 2024-05-06 and bookdate 2024-05-07, and the
        // red confirmation is expected to take these dates.
        saved("ar_finarbill", "billno", "F1-R", "iswrittenoff", true,
                "sourcebillid", fin.getPkValue(), "bizdate", day("2024-05-06"), "bookdate", day("2024-05-07"));
        final DynamicObject openBlue = revBill("B2", standard, "ar_finarbill", 10);
        // A bill-level link with row ids 0 ties the blue confirmation to F1.
        BFTrackerServiceHelper.addLink("ar_finarbill", fin.getLong("id"), 0L, "ar_revcfmbill", openBlue.getLong("id"), 0L);
        final DynamicObject red2 = reversal("R2", openBlue);

        final OperationResult result = run("audit", "ar_revcfmbill", reload(red1), reload(red2));

        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObjectCollection flushed = records("billid,entry.e_verifyamt amt", red1.getPkValue());
        assertEquals(1, flushed.size());
        assertEquals(sal.getLong("id"), flushed.get(0).getLong("billid"));
        // -1130 is the blue bill's 1130 flushed with the opposite sign.
        assertAmt(-1130, flushed.get(0).getBigDecimal("amt"));
        assertEquals("verified", reload(red1).getString("verifystatus"));

        final DynamicObjectCollection offset = records("billid,billstatus", red2.getPkValue());
        assertEquals(1, offset.size());
        assertEquals(openBlue.getLong("id"), offset.get(0).getLong("billid"));
        assertEquals("C", offset.get(0).getString("billstatus"));
        // The blue bill's 10 and the red bill's -10 offset each other, and the offset record names
        // the blue bill with status C.
        assertAmt(10, row(openBlue).getBigDecimal("e_verifiedqty"));
        assertAmt(-10, row(red2).getBigDecimal("e_verifiedqty"));
        assertEquals(day("2024-05-06"), reload(red2).getDate("bizdate"));
        assertEquals(day("2024-05-07"), reload(red2).getDate("bookdate"));
    }

    @Test
    public void salesOrderBillSkipsVerifyButWritesBackConfirmedAmountsAndDefaultsCoefficients() {
        // A sales order with one row; its id and row id become the confirmation's core bill
        // references.
        final DynamicObject order = newObj("sm_salorder", "billno", "SO1");
        final DynamicObject orderRow = addRow(order, "billentry", "material", material);
        SaveServiceHelper.save(new DynamicObject[] {order});
        salOut("SO1", false);
        // KG has no conversion to PCS, so the first row expects the default coefficient 1.
        final DynamicObject noUnitConv = saved("bd_measureunit", "number", "KG");
        final DynamicObject bill = revBill("R1", standard, "sm_salorder", 10, "e_measureunit", noUnitConv, "e_corebillno", "SO1",
                "e_corebilltype", "sm_salorder", "e_corebillid", order.getPkValue(), "e_corebillentryid", orderRow.getPkValue(),
                "e_confirmamt", new BigDecimal(500), "e_confirmqty", new BigDecimal(5));
        // The second row already carries coefficient 3, which is kept; the third row has none and
        // gets 1.
        addRow(bill, "entry", "e_unitcoefficient", new BigDecimal(3));
        addRow(bill, "entry", "e_quantity", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        assertTrue(run("audit", "ar_revcfmbill", reload(bill)).isSuccess());

        final DynamicObject after = reload(bill);
        // A sales-order source skips verification, so status stays unverify even though an SO1
        // sales-out exists.
        assertEquals("unverify", after.getString("verifystatus"));
        final DynamicObjectCollection rows = after.getDynamicObjectCollection("entry");
        assertAmt(1, rows.get(0).getBigDecimal("e_unitcoefficient"));
        assertAmt(3, rows.get(1).getBigDecimal("e_unitcoefficient"));
        assertAmt(1, rows.get(2).getBigDecimal("e_unitcoefficient"));
        final DynamicObject orderAfter = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder");
        final DynamicObject orderRowAfter = orderAfter.getDynamicObjectCollection("billentry").get(0);
        // Confirmed amount 500 and quantity 5 are written back to the order row.
        assertAmt(500, orderRowAfter.getBigDecimal("sumconfirmamount"));
        assertAmt(5, orderRowAfter.getBigDecimal("sumconfirmqty"));
    }
}
