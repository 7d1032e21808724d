/*
 * Tests the save operation on finance receivables and holds the static helpers that
 * FinArBillSubmitOpTest and FinArBillFixture reuse. baseData saves a user, makes it the current
 * user, and returns the org, customer, currency, standard bill type and user in that order.
 * finBill, receivedBill and writeOffOf build bills from that array. The tests cover saving a
 * write-off bill and what it reverses, its refusal on append save, writing off a premium bill
 * along with its source, the tidying of plan and pre-entry rows, plan splitting on import, and
 * locking a premium's amount on its source.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class FinArSaveOpTest extends OpTestSupport {

    /** org, customer, currency, standard bill type, current user. */
    private DynamicObject[] base;

    @Before
    public void setUp() {
        base = baseData();
    }

    /**
     * month is 1-based here and shifted for Calendar's 0-based month; clear() first zeroes the
     * time fields and milliseconds, so equal arguments give equal Date values, which the
     * assertEquals checks on stored dates rely on.
     */
    static Date day(final int month, final int day) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day);
        return c.getTime();
    }

    static BigDecimal dec(final String v) {
        return new BigDecimal(v);
    }

    static DynamicObject[] baseData() {
        final DynamicObject user = saved("bos_user", "number", "U1", "name", "User1");
        // Makes the saved user current; the write-off test later expects it as the auditor of the
        // automatically audited bill.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        return new DynamicObject[] {saved("bos_org", "number", "O1", "name", "Org1"),
            saved("bd_customer", "number", "C1", "name", "Cust1"),
            saved("bd_currency", "number", "CNY", "name", "CNY", "amtprecision", 2),
            saved("bos_billtype", "number", "arfin_standard_BT_S", "name", "Standard"), user};
    }

    static void param(final DynamicObject org, final String key, final Object value) {
        // Scoped to the org's id, and the singleton map sets just this one key.
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), Collections.<String, Object>singletonMap(key, value));
    }

    /** A new receivable of one row (quantity 1, or -1 for a negative amount) and one plan row due on 10 June. */
    static DynamicObject finBill(final DynamicObject[] base, final String amount) {
        // The header, row and plan all carry the same amount; the bill starts saved ("A"), with
        // its business date before its due date.
        final DynamicObject bill = newObj("ar_finarbill", "org", base[0], "billtype", base[3], "asstacttype", "bd_customer",
            "asstact", base[1], "currency", base[2], "basecurrency", base[2], "exchangerate", BigDecimal.ONE, "billstatus", "A",
            "bizdate", day(5, 10), "duedate", day(6, 10), "recamount", dec(amount));
        // Quantity is the sign of the amount, so "113" gives 1, "-30" gives -1 and "0" gives 0;
        // the unit price is the absolute amount.
        addRow(bill, "entry", "e_quantity", BigDecimal.valueOf(dec(amount).signum()), "e_unitprice", dec(amount).abs(),
            "e_amount", dec(amount), "e_recamount", dec(amount));
        addRow(bill, "planentity", "planpricetax", dec(amount), "planduedate", day(6, 10));
        return bill;
    }

    /**
     * An audited receipt with one fully unsettled row for each amount, stored directly.
     */
    static DynamicObject receivedBill(final DynamicObject[] base, final String no, final String... rowAmounts) {
        final DynamicObject bill = newObj("ar_receivedbill", "billno", no, "org", base[0], "asstact", base[1], "currency", base[2],
            "billstatus", "C");
        for (final String amt : rowAmounts) {
            addRow(bill, "entry", "e_receivableamt", dec(amt), "e_unsettledamt", dec(amt));
        }
        store(bill);
        return bill;
    }

    static void store(final DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    static void assertOk(final OperationResult result) {
        assertTrue(messages(result).toString(), result.isSuccess());
    }

    /**
     * Ordered by id so that index 0 is the record made first; there is one result row per record
     * entry, with entry.billid and entry.settleamt aliased.
     */
    static DynamicObjectCollection records(final String relation) {
        return QueryServiceHelper.query("ar_settlerecord", "id,mainbillid,totalsettleamt,iswrittenoff,hadwrittenoff,"
            + "entry.billid billid,entry.settleamt settleamt", new QFilter[] {new QFilter("settlerelation", "=", relation)}, "id");
    }

    /** The write-off (red) bill of a source bill, as the write-off conversion makes it. */
    private DynamicObject writeOffOf(final DynamicObject src) {
        final DynamicObject row = src.getDynamicObjectCollection("entry").get(0);
        // Negates the source total: a source of 113 gives a red bill of -113 on one row of
        // quantity -1.
        final BigDecimal amt = src.getBigDecimal("recamount").negate();
        // iswrittenoff and the header and row links to the source make this the source's write-off
        // bill; its business date is later than the source's.
        final DynamicObject bill = newObj("ar_finarbill", "org", base[0], "billtype", base[3], "asstacttype", "bd_customer",
            "asstact", base[1], "currency", base[2], "basecurrency", base[2], "exchangerate", BigDecimal.ONE,
            "bizdate", day(5, 20), "duedate", day(6, 10), "recamount", amt, "iswrittenoff", Boolean.TRUE,
            "sourcebilltype", "ar_finarbill", "sourcebillid", src.getPkValue());
        addRow(bill, "entry", "e_quantity", BigDecimal.ONE.negate(), "e_amount", amt, "e_recamount", amt,
            "e_srcid", src.getPkValue(), "e_srcentryid", row.getPkValue());
        addRow(bill, "planentity", "planpricetax", amt, "planduedate", day(6, 10));
        return bill;
    }

    @Test
    public void savingWriteOffBillReversesItsAuditedSourceAndAuditsItself() {
        // With ar_016 on, the source settles 50 of its 113 against YS1 at submit; ar_005 is on as
        // well.
        param(base[0], "ar_016", Boolean.TRUE);
        param(base[0], "ar_005", Boolean.TRUE);
        final DynamicObject receipt = receivedBill(base, "YS1", "50");
        final DynamicObject src = finBill(base, "113");
        addRow(src, "preentry", "y_billtype", "ar_receivedbill", "y_billid", receipt.getPkValue(), "y_billno", "YS1",
            "y_settleamt", dec("50"));
        assertOk(run("save", "ar_finarbill", src));
        assertOk(run("submit", "ar_finarbill", reload(src)));
        assertOk(run("audit", "ar_finarbill", reload(src)));
        final DynamicObject woff = writeOffOf(reload(src));

        // Only saved here; the submit and audit checked below are expected to happen within this
        // save.
        assertOk(run("save", "ar_finarbill", woff));

        final DynamicObject source = reload(src);
        assertTrue(source.getBoolean("hadwrittenoff"));
        assertTrue(source.getBoolean("isinvalid"));
        assertEquals("settled", source.getString("settlestatus"));
        // Once written off, the source is settled in full, 113.
        assertEquals(0, dec("113").compareTo(source.getBigDecimal("settleamount")));
        // the receipt settlement is reversed by a red record and the receipt is open again
        final DynamicObjectCollection recs = records("recsettle");
        // Two records: the original 50, marked hadwrittenoff, and a red one of -50, marked
        // iswrittenoff.
        assertEquals(2, recs.size());
        assertTrue(recs.get(0).getBoolean("hadwrittenoff"));
        assertTrue(recs.get(1).getBoolean("iswrittenoff"));
        assertEquals(0, dec("-50").compareTo(recs.get(1).getBigDecimal("totalsettleamt")));
        assertEquals(0, dec("50").compareTo(reload(receipt).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        // the source is settled against the write-off bill
        final DynamicObjectCollection woffRecs = records("arwriteoff");
        assertEquals(1, woffRecs.size());
        assertEquals(src.getLong("id"), woffRecs.get(0).getLong("mainbillid"));
        assertEquals(woff.getLong("id"), woffRecs.get(0).getLong("billid"));
        // The source's 113 is settled by -113 of the write-off bill.
        assertEquals(0, dec("-113").compareTo(woffRecs.get(0).getBigDecimal("settleamt")));
        // the write-off bill is submitted and audited after the save, fully settled
        final DynamicObject red = reload(woff);
        assertEquals("C", red.getString("billstatus"));
        // The auditor is the user that baseData made current.
        assertEquals(base[4].getLong("id"), red.getLong("auditor.id"));
        assertEquals("settled", red.getString("settlestatus"));
        assertEquals("verified", red.getString("verifystatus"));
        // revenue: the source's confirmation is charged against by an audited red one
        final DynamicObjectCollection revs = QueryServiceHelper.query("ar_revcfmbill", "id,iswrittenoff,hadwrittenoff,billstatus",
            null, "id");
        // The query has no filter, so these two confirmations, ordered by id, are all that exist.
        assertEquals(2, revs.size());
        assertTrue(revs.get(0).getBoolean("hadwrittenoff"));
        assertTrue(revs.get(1).getBoolean("iswrittenoff"));
        assertEquals("C", revs.get(1).getString("billstatus"));

        // saving the stored write-off bill again does not reverse the source a second time
        assertOk(run("save", "ar_finarbill", reload(woff)));
        // The counts are the same as after the first save.
        assertEquals(1, records("arwriteoff").size());
        assertEquals(2, records("recsettle").size());
    }

    @Test
    public void writeOffIsRefusedOnAppendSave() {
        final DynamicObject src = finBill(base, "100");
        assertOk(run("save", "ar_finarbill", src));
        assertOk(run("submit", "ar_finarbill", reload(src)));
        assertOk(run("audit", "ar_finarbill", reload(src)));

        final OperateOption append = OperateOption.create();
        // Sets bos_save_appendentryrows to "true" on the save option.
        append.setVariableValue("bos_save_appendentryrows", "true");
        final DynamicObject first = writeOffOf(reload(src));
        // Executed directly so that the option reaches the save.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[] {first}, append);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).toString(), messages(result).get(0).contains("下推自动保存"));
    }

    @Test
    public void writingOffASourceAlsoWritesOffItsAuditedPremiumBill() {
        // A code rule for ar_finarbill with prefix AR is saved before any bill in this test.
        saved("bos_coderule", "bizobject", "ar_finarbill", "prefix", "AR");
        final DynamicObject src = finBill(base, "100");
        // premiumamt of 30 on a source of 100; after the audit, a separate bill with ispremium
        // true is expected to exist.
        src.set("premiumamt", dec("30"));
        assertOk(run("save", "ar_finarbill", src));
        assertOk(run("submit", "ar_finarbill", reload(src)));
        assertOk(run("audit", "ar_finarbill", reload(src)));
        // loadSingle on ispremium true expects that one premium bill; it is loaded with id only
        // and reloaded for each operation.
        final DynamicObject premium = BusinessDataServiceHelper.loadSingle("ar_finarbill", "id",
            new QFilter[] {new QFilter("ispremium", "=", Boolean.TRUE)});
        assertOk(run("submit", "ar_finarbill", reload(premium)));
        assertOk(run("audit", "ar_finarbill", reload(premium)));

        // Writing off only the source is expected to write off its audited premium bill as well.
        assertOk(run("save", "ar_finarbill", writeOffOf(reload(src))));

        final DynamicObject prem = reload(premium);
        assertTrue(prem.getBoolean("hadwrittenoff"));
        assertTrue(prem.getBoolean("isinvalid"));
        final DynamicObject premWoff = BusinessDataServiceHelper.loadSingle("ar_finarbill", "id,billstatus,recamount,settlestatus",
            new QFilter[] {new QFilter("sourcebillid", "=", premium.getPkValue()), new QFilter("iswrittenoff", "=", Boolean.TRUE)});
        assertEquals("C", premWoff.getString("billstatus"));
        // The premium's write-off bill negates its 30 and is audited and settled.
        assertEquals(0, dec("-30").compareTo(premWoff.getBigDecimal("recamount")));
        assertEquals("settled", premWoff.getString("settlestatus"));
        // One write-off record with the premium as its main bill.
        assertEquals(1, QueryServiceHelper.query("ar_settlerecord", "id", new QFilter[] {new QFilter("settlerelation", "=", "arwriteoff"),
            new QFilter("mainbillid", "=", premium.getPkValue())}).size());
        // the premium's own write-off bill takes nothing more off the premium bill
        assertEquals(0, prem.getBigDecimal("unsettleamount").signum());
    }

    @Test
    public void savingTidiesPlanAndPreRowsAndSetsDatesAndAmounts() {
        // With ar_acctagebyduedate on, acctagecalcdate is expected to follow the due date.
        param(base[0], "ar_acctagebyduedate", Boolean.TRUE);
        final DynamicObject bill = finBill(base, "113");
        // Rate 2 doubles local amounts: 113 gives 226, and the plan row of 80 gives 160.
        bill.set("exchangerate", dec("2"));
        final DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // Plan rows of 80 (due last), 0 and 33 (due first) add up to 113.
        plans.get(0).set("planpricetax", dec("80"));
        plans.get(0).set("planduedate", day(7, 10));
        addRow(bill, "planentity", "planpricetax", BigDecimal.ZERO, "planduedate", day(6, 20));
        addRow(bill, "planentity", "planpricetax", dec("33"), "planduedate", day(6, 10));
        // Pre-entry rows: one with only an amount of 4 and no source bill, then P2 and P1, with P2
        // dated later.
        addRow(bill, "preentry", "y_settleamt", dec("4"));
        addRow(bill, "preentry", "y_billid", 902L, "y_billno", "P2", "y_settleamt", dec("5"), "y_date", day(5, 2));
        addRow(bill, "preentry", "y_billid", 901L, "y_billno", "P1", "y_settleamt", dec("6"), "y_date", day(5, 1));
        final DynamicObject zeroPlans = finBill(base, "50");
        zeroPlans.getDynamicObjectCollection("planentity").get(0).set("planpricetax", BigDecimal.ZERO);
        addRow(zeroPlans, "planentity", "planpricetax", BigDecimal.ZERO, "planduedate", day(6, 1));

        // Both bills are saved in one run.
        assertOk(run("save", "ar_finarbill", bill, zeroPlans));

        final DynamicObject stored = reload(bill);
        final DynamicObjectCollection rows = stored.getDynamicObjectCollection("planentity");
        // The zero plan row is dropped and the rest are sorted by due date: 33 first, then 80.
        assertEquals(2, rows.size());
        assertEquals(0, dec("33").compareTo(rows.get(0).getBigDecimal("planpricetax")));
        assertEquals(day(6, 10), rows.get(0).getDate("planduedate"));
        assertEquals(0, dec("80").compareTo(rows.get(1).getBigDecimal("planpricetax")));
        assertEquals(0, dec("160").compareTo(rows.get(1).getBigDecimal("planpricetaxloc")));
        final DynamicObjectCollection pre = stored.getDynamicObjectCollection("preentry");
        // The pre-entry row without a bill is dropped, and P1, dated earlier, moves ahead of P2.
        assertEquals(2, pre.size());
        assertEquals("P1", pre.get(0).getString("y_billno"));
        // bookdate takes the business date.
        assertEquals(day(5, 10), stored.getDate("bookdate"));
        assertEquals(day(6, 10), stored.getDate("acctagecalcdate"));
        assertEquals(0, dec("226").compareTo(stored.getBigDecimal("reclocalamt")));
        // Nothing is settled or locked yet, so the open and unlocked amounts are the full 113.
        assertEquals(0, dec("113").compareTo(stored.getBigDecimal("unsettleamount")));
        assertEquals(0, dec("113").compareTo(stored.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unlockamt")));
        // a bill whose plan rows are all zero keeps its first one
        final DynamicObjectCollection kept = reload(zeroPlans).getDynamicObjectCollection("planentity");
        assertEquals(1, kept.size());
        // The kept row is the first in entry order, not the one with the earlier due date.
        assertEquals(day(6, 10), kept.get(0).getDate("planduedate"));
    }

    @Test
    public void importedBillGetsItsCustomersAndPlanRowsSplitByItsScheme() {
        // A split scheme on e_material and corebillid.
        final DynamicObject scheme = saved("ar_plansplitscheme", "number", "S1", "dimensions", "e_material,corebillid");
        final DynamicObject m1 = saved("bd_material", "number", "M1", "name", "M1");
        final DynamicObject m2 = saved("bd_material", "number", "M2", "name", "M2");
        final DynamicObject bill = finBill(base, "300");
        // billsrctype "1" together with the scheme; the save is expected to split the plan.
        bill.set("billsrctype", "1");
        bill.set("splitscheme", scheme);
        final DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        row.set("e_material", m1);
        // The first row now takes 100 and the added row 200, which matches the header's 300.
        row.set("e_recamount", dec("100"));
        addRow(bill, "entry", "e_material", m2, "e_quantity", BigDecimal.ONE, "e_amount", dec("200"), "e_recamount", dec("200"),
                "corebillid", 8L);

        assertOk(run("save", "ar_finarbill", bill));

        final DynamicObject stored = reload(bill);
        // The payment customer and each row's invoice customer default to the bill's customer.
        assertEquals(base[1].getLong("id"), stored.getLong("paymentcustomerid.id"));
        assertEquals(base[1].getLong("id"), stored.getDynamicObjectCollection("entry").get(1).getLong("e_invoicecustomerid.id"));
        final DynamicObjectCollection plans = stored.getDynamicObjectCollection("planentity");
        // One plan row per material and core bill, M1 at 100 and M2 at 200 with core bill 8, in
        // place of the single plan row of 300.
        assertEquals(2, plans.size());
        assertEquals(m1.getLong("id"), plans.get(0).getLong("planmaterial.id"));
        assertEquals(0, dec("100").compareTo(plans.get(0).getBigDecimal("planpricetax")));
        assertEquals(m2.getLong("id"), plans.get(1).getLong("planmaterial.id"));
        assertEquals(0, dec("200").compareTo(plans.get(1).getBigDecimal("planpricetax")));
        assertEquals(8L, plans.get(1).getLong("plancorebillid"));
    }

    @Test
    public void newPremiumBillLocksItsAmountOnTheSourceAndMayNotExceedIt() {
        final DynamicObject src = finBill(base, "100");
        // The creator is set to the user from baseData.
        src.set("creator", base[4]);
        assertOk(run("save", "ar_finarbill", src));
        final DynamicObject premium = finBill(base, "30");
        premium.set("ispremium", Boolean.TRUE);
        premium.set("sourcebilltype", "ar_finarbill");
        premium.set("sourcebillid", src.getPkValue());

        // Saving the premium of 30 locks 30 on the source's row and leaves 100 - 30 = 70 unlocked
        // on its plan.
        assertOk(run("save", "ar_finarbill", premium));
        DynamicObject source = reload(src);
        assertEquals(0, dec("30").compareTo(source.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_lockedamt")));
        assertEquals(0, dec("70").compareTo(source.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplanlockamt")));
        // The premium's creator is the same user, who is also the current user.
        assertEquals(base[4].getLong("id"), reload(premium).getLong("creator.id"));
        // saving it again does not lock a second time
        assertOk(run("save", "ar_finarbill", reload(premium)));
        // Still 30 after the second save.
        assertEquals(0, dec("30").compareTo(reload(src).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_lockedamt")));

        final DynamicObject tooBig = finBill(base, "80");
        tooBig.set("ispremium", Boolean.TRUE);
        tooBig.set("sourcebilltype", "ar_finarbill");
        tooBig.set("sourcebillid", src.getPkValue());
        // 80 is more than the 70 the source has left after the first premium.
        final OperationResult result = run("save", "ar_finarbill", tooBig);
        assertFalse(result.isSuccess());
        final List<String> messages = messages(result);
        // The message names the source by its bill number; source was reloaded after the first
        // save, so this is the stored number.
        assertTrue(messages.toString(), messages.get(0).contains(source.getString("billno")) && messages.get(0).contains("质保金金额超过"));
    }
}
