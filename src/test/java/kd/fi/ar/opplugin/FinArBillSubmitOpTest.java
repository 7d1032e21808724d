/*
 * Tests the submit operation on finance receivables, mostly through FinArSaveOpTest's static
 * builders and fresh base data for each test. savedBill first stores each bill through the save
 * operation. The bills are then submitted, often several in one run, so that one bill's refusal
 * can be checked beside another's success. The cases cover settling against receipts named in
 * pre-entry rows or matched by core bill, bad-debt loss and reserve bills, the amount-benchmark
 * check against an invoice application, the reserve and over-billing checks on a source business
 * bill, and invoiced amounts, adjust type and refusals by validators.
 */
package kd.fi.ar.opplugin;

import static kd.fi.ar.opplugin.FinArSaveOpTest.assertOk;
import static kd.fi.ar.opplugin.FinArSaveOpTest.dec;
import static kd.fi.ar.opplugin.FinArSaveOpTest.finBill;
import static kd.fi.ar.opplugin.FinArSaveOpTest.param;
import static kd.fi.ar.opplugin.FinArSaveOpTest.receivedBill;
import static kd.fi.ar.opplugin.FinArSaveOpTest.records;
import static kd.fi.ar.opplugin.FinArSaveOpTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.ar.OpTestSupport;

public class FinArBillSubmitOpTest extends OpTestSupport {

    private DynamicObject[] base;

    @Before
    public void setUp() {
        base = FinArSaveOpTest.baseData();
    }

    /**
     * Runs the save operation, fails the test unless it succeeds, and returns the stored bill so
     * that submit gets what save wrote.
     */
    private DynamicObject savedBill(final DynamicObject bill) {
        assertOk(run("save", "ar_finarbill", bill));
        return reload(bill);
    }

    /**
     * Reloads on every call, so it reads the row as stored after the latest operation.
     */
    private static BigDecimal rowAmt(final DynamicObject bill, final int row, final String field) {
        return reload(bill).getDynamicObjectCollection("entry").get(row).getBigDecimal(field);
    }

    @Test
    public void submitWithAr016SettlesAgainstTheChosenReceiptAndFillsDefaults() {
        param(base[0], "ar_016", Boolean.TRUE);
        // One receipt row of 50 against a bill of 113, settled through a pre-entry row that names
        // no receipt row.
        final DynamicObject receipt = receivedBill(base, "YS1", "50");
        final DynamicObject bill = finBill(base, "113");
        addRow(bill, "preentry", "y_billtype", "ar_receivedbill", "y_billid", receipt.getPkValue(), "y_billno", "YS1",
            "y_settleamt", dec("50"));

        assertOk(run("submit", "ar_finarbill", savedBill(bill)));

        final DynamicObject stored = reload(bill);
        // 113 - 50 = 63 stays open, so the bill is only partly settled; the uninvoiced amount is
        // still the full 113.
        assertEquals("partsettle", stored.getString("settlestatus"));
        assertEquals(0, dec("63").compareTo(stored.getBigDecimal("unsettleamount")));
        assertEquals(0, dec("113").compareTo(stored.getBigDecimal("uninvoicedamt")));
        // The payment customer is expected to default to the bill's customer.
        assertEquals(base[1].getLong("id"), stored.getLong("paymentcustomerid.id"));
        final DynamicObjectCollection recs = records("recsettle");
        assertEquals(1, recs.size());
        assertEquals(bill.getLong("id"), recs.get(0).getLong("mainbillid"));
        assertEquals(receipt.getLong("id"), recs.get(0).getLong("billid"));
        assertEquals(0, dec("50").compareTo(recs.get(0).getBigDecimal("settleamt")));
        // All 50 of the receipt row is used.
        assertEquals(0, rowAmt(receipt, 0, "e_unsettledamt").signum());
    }

    @Test
    public void preEntriesSpreadOverReceiptRowsOrTakeTheChosenRowAndMayNotExceedThem() {
        param(base[0], "ar_016", Boolean.TRUE);
        final DynamicObject received = receivedBill(base, "YS1", "30", "40");
        final DynamicObject type = saved("cas_receivingtype", "number", "101", "ispartreceivable", Boolean.TRUE, "biztype", "101");
        // SK1 is a cas_recbill in status "D" with rows of 60 and 25, both on receiving type 101
        // and settle org base[0].
        final DynamicObject rec = newObj("cas_recbill", "billno", "SK1", "org", base[0], "asstact", base[1], "billstatus", "D");
        addRow(rec, "entry", "e_receivingtype", type, "e_settleorg", base[0], "e_unsettledamt", dec("60"));
        addRow(rec, "entry", "e_receivingtype", type, "e_settleorg", base[0], "e_unsettledamt", dec("25"));
        store(rec);
        final DynamicObject spread = finBill(base, "100");
        // With no y_billentryid, the 50 is spread over YS1's rows in order: 30 empties row 0, and
        // the remaining 20 leaves 40 - 20 = 20 on row 1.
        addRow(spread, "preentry", "y_billtype", "ar_receivedbill", "y_billid", received.getPkValue(), "y_billno", "YS1",
            "y_settleamt", dec("50"));
        final DynamicObject chosen = finBill(base, "100");
        // y_billentryid picks SK1's second row, so the 20 comes only from its 25 and leaves 5,
        // while the row of 60 is untouched.
        addRow(chosen, "preentry", "y_billtype", "cas_recbill", "y_billid", rec.getPkValue(), "y_billno", "SK1",
            "y_billentryid", rec.getDynamicObjectCollection("entry").get(1).getPkValue(), "y_settleamt", dec("20"));

        // Both bills are submitted in one run.
        assertOk(run("submit", "ar_finarbill", savedBill(spread), savedBill(chosen)));

        assertEquals(0, rowAmt(received, 0, "e_unsettledamt").signum());
        assertEquals(0, dec("20").compareTo(rowAmt(received, 1, "e_unsettledamt")));
        assertEquals(0, dec("50").compareTo(reload(spread).getBigDecimal("settleamount")));
        assertEquals(0, dec("60").compareTo(rowAmt(rec, 0, "e_unsettledamt")));
        assertEquals(0, dec("5").compareTo(rowAmt(rec, 1, "e_unsettledamt")));
        assertEquals(0, dec("20").compareTo(reload(chosen).getBigDecimal("settleamount")));

        // the chosen receipt row has 5 left: asking for 6 fails the submit
        final DynamicObject tooMuch = finBill(base, "100");
        addRow(tooMuch, "preentry", "y_billtype", "cas_recbill", "y_billid", rec.getPkValue(), "y_billno", "SK1",
            "y_billentryid", rec.getDynamicObjectCollection("entry").get(1).getPkValue(), "y_settleamt", dec("6"));
        final OperationResult result = run("submit", "ar_finarbill", savedBill(tooMuch));
        assertFalse(result.isSuccess());
        // The message is expected to name the receipt by its number.
        assertTrue(messages(result).toString(), messages(result).get(0).contains("SK1未结算金额不足"));

        // 50 spread over rows of 30 and 40 leaves 20 of YS2: a further 30 fails the submit
        final DynamicObject twoRows = finBill(base, "100");
        final Object ys2 = receivedBill(base, "YS2", "30", "40").getPkValue();
        // Both pre-entry rows sit on the same bill, so the second is checked against what the
        // first leaves within the same submit.
        addRow(twoRows, "preentry", "y_billtype", "ar_receivedbill", "y_billid", ys2, "y_billno", "YS2", "y_settleamt", dec("50"));
        addRow(twoRows, "preentry", "y_billtype", "ar_receivedbill", "y_billid", ys2, "y_billno", "YS2", "y_settleamt", dec("30"));
        final OperationResult over = run("submit", "ar_finarbill", savedBill(twoRows));
        assertFalse(over.isSuccess());
        assertTrue(messages(over).toString(), messages(over).get(0).contains("YS2未结算金额不足"));
    }

    @Test
    public void rowsWithACoreBillSettleAgainstReceiptsOfTheSameCoreBillWhenAr013IsOn() {
        param(base[0], "ar_016", Boolean.TRUE);
        // With ar_016 and ar_013 both on and no pre-entry rows, settlement is expected to pick
        // receipts by the row's core bill number.
        param(base[0], "ar_013", Boolean.TRUE);
        final DynamicObject same = newObj("cas_recbill", "billno", "SK1", "org", base[0], "asstact", base[1], "billstatus", "C");
        addRow(same, "entry", "e_corebillno", "SO1", "e_unsettledamt", dec("40"));
        final DynamicObject other = newObj("cas_recbill", "billno", "SK2", "org", base[0], "asstact", base[1], "billstatus", "C");
        addRow(other, "entry", "e_corebillno", "SO2", "e_unsettledamt", dec("40"));
        store(same, other);
        final DynamicObject bill = finBill(base, "100");
        // Only SO1 matches, so the bill takes SK1's 40 and SK2 keeps its own 40; the bill has 40
        // of 100 settled.
        bill.getDynamicObjectCollection("entry").get(0).set("e_corebillno", "SO1");

        assertOk(run("submit", "ar_finarbill", savedBill(bill)));

        assertEquals(0, dec("40").compareTo(reload(bill).getBigDecimal("settleamount")));
        assertEquals(0, rowAmt(same, 0, "e_unsettledamt").signum());
        assertEquals(0, dec("40").compareTo(rowAmt(other, 0, "e_unsettledamt")));
    }

    @Test
    public void badDebtBillGetsOneLossBillAndOpeningBillGetsReserveBills() {
        // A loss bill type with id 1101 and number ar_baddebtloss_BT; the loss bill is expected to
        // use it.
        final DynamicObject lossType = newObj("bos_billtype", "id", 1101L, "number", "ar_baddebtloss_BT", "name", "Loss");
        store(lossType);
        final DynamicObject bill = finBill(base, "100");
        bill.set("isbaddebt", Boolean.TRUE);
        bill.set("baddebtamt", dec("40"));
        bill.set("baddebtcause", "bankrupt");
        // A bad debt of 40 at rate 2 with quotation "1" is expected to give a local bad-debt
        // amount of 40 / 2 = 20.
        bill.set("exchangerate", dec("2"));
        bill.set("quotation", "1");
        final DynamicObject period = saved("bd_period", "number", "2024-01", "name", "2024-01");
        final DynamicObject policy = saved("ar_baddebtpolicytype", "number", "PT1", "name", "PT1");
        // An unfinished ar_init for the org with the allowance policy, a policy type and a start
        // period; the reserve bill is expected to point at it and at that period.
        final DynamicObject init = saved("ar_init", "org", base[0], "isfinishinit", Boolean.FALSE, "baddebtpolicy", "allowance",
            "policytype", policy, "startperiod", period);
        final DynamicObject opening = finBill(base, "80");
        opening.set("isperiod", Boolean.TRUE);
        // The opening bill (isperiod) whose payproperty is based on amount is the one expected to
        // get a reserve bill.
        opening.set("payproperty", saved("bd_payproperty", "number", "P1", "isbasedonamt", Boolean.TRUE));

        assertOk(run("submit", "ar_finarbill", savedBill(bill), savedBill(opening)));
        // Unsubmitted and submitted again before counting, to check that the loss bill is not
        // duplicated.
        assertOk(run("unsubmit", "ar_finarbill", reload(bill)));
        assertOk(run("submit", "ar_finarbill", reload(bill)));

        final DynamicObject[] losses = BusinessDataServiceHelper.load("ar_baddebtlossbill",
            "id,billtype,billstatus,sourcebillid,baddebtamt,baddebtlocamt,baddebtcause,unsettleamt,isperiod,entry.e_baddebtamt,entry.e_unlockamt",
            new QFilter[] {new QFilter("sourcebillid", "=", bill.getPkValue())});
        // One loss bill for the bill after two submits.
        assertEquals(1, losses.length);
        final DynamicObject loss = losses[0];
        assertEquals(1101L, loss.getLong("billtype.id"));
        // The loss bill is stored as submitted ("B"), with all 40 unsettled and unlocked.
        assertEquals("B", loss.getString("billstatus"));
        assertEquals(0, dec("40").compareTo(loss.getBigDecimal("unsettleamt")));
        assertEquals(0, dec("20").compareTo(loss.getBigDecimal("baddebtlocamt")));
        assertEquals("bankrupt", loss.getString("baddebtcause"));
        // isperiod is expected to be true on the loss bill, although the bad-debt bill itself
        // never had isperiod set.
        assertTrue(loss.getBoolean("isperiod"));
        assertEquals(0, dec("40").compareTo(loss.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unlockamt")));

        // No filter, so the assertion below needs exactly one reserve bill in all, the opening
        // bill's; the bad-debt bill gets none.
        final DynamicObjectCollection reserves = QueryServiceHelper.query("ar_baddebtreservebill",
            "id,sourcebillid,initbaddebtid,policytype,period,unsettleamt,billstatus", null);
        assertEquals(1, reserves.size());
        assertEquals(opening.getLong("id"), reserves.get(0).getLong("sourcebillid"));
        assertEquals(init.getLong("id"), reserves.get(0).getLong("initbaddebtid"));
        assertEquals(period.getLong("id"), reserves.get(0).getLong("period"));
        // The reserve carries all 80 of the opening bill as unsettled.
        assertEquals(0, dec("80").compareTo(reserves.get(0).getBigDecimal("unsettleamt")));
        assertEquals("B", reserves.get(0).getString("billstatus"));

        // a zero-amount opening bill first in the batch does not keep the next bill from its loss bill
        final DynamicObject zero = finBill(base, "0");
        zero.set("isperiod", Boolean.TRUE);
        zero.set("payproperty", opening.get("payproperty"));
        final DynamicObject next = finBill(base, "100");
        next.set("isbaddebt", Boolean.TRUE);
        next.set("baddebtamt", dec("40"));
        assertOk(run("submit", "ar_finarbill", savedBill(zero), savedBill(next)));
        // Only existence is checked; the number of loss bills for next is not.
        assertTrue(QueryServiceHelper.exists("ar_baddebtlossbill", new QFilter[] {new QFilter("sourcebillid", "=", next.getPkValue())}));
    }

    @Test
    public void billFromAnInvoiceApplicationOfTwoItemsMustMatchItsAmountBenchmark() {
        // An invoice application with mbenchemark "1" and two item rows, stored directly.
        final DynamicObject app = newObj("sim_original_bill", "mbenchemark", "1");
        addRow(app, "sim_original_bill_item");
        addRow(app, "sim_original_bill_item");
        store(app);
        // byQty keeps no payproperty and byAmt gets one based on amount; both name the application
        // as their source through the row's e_srcid.
        final DynamicObject byQty = finBill(base, "100");
        final DynamicObject byAmt = finBill(base, "100");
        byAmt.set("payproperty", saved("bd_payproperty", "number", "P1", "isbasedonamt", Boolean.TRUE));
        for (final DynamicObject bill : new DynamicObject[] {byQty, byAmt}) {
            bill.set("sourcebilltype", "sim_original_bill");
            bill.getDynamicObjectCollection("entry").get(0).set("e_srcid", app.getPkValue());
        }

        // Both bills go in one run and only one is refused.
        final OperationResult result = run("submit", "ar_finarbill", savedBill(byQty), savedBill(byAmt));

        // One message in all, from the refused bill; the other bill still submits.
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).toString(), messages(result).get(0).contains("是否金额基准需与上游开票申请单保持一致"));
        assertEquals("A", reload(byQty).getString("billstatus"));
        assertEquals("B", reload(byAmt).getString("billstatus"));
    }

    @Test
    public void submitDisposesSourceBusinessBillReservesAndRefusesOverBilling() {
        // A business bill of 100 with 40 still uninvoiced and one row of 2 units.
        final DynamicObject bus = newObj("ar_busbill", "billno", "BUS1", "org", base[0], "asstact", base[1], "billstatus", "C",
            "recamount", dec("100"), "uninvoicedamt", dec("40"));
        addRow(bus, "entry", "e_quantity", dec("2"), "e_recamount", dec("100"));
        store(bus);
        // A bad-debt reserve on the business bill, opening at its full 100.
        final DynamicObject reserve = saved("ar_baddebtreservebill", "sourcebillid", bus.getPkValue(), "unsettleamt", dec("100"));
        final Object busRow = bus.getDynamicObjectCollection("entry").get(0).getPkValue();
        final DynamicObject first = finBill(base, "60");
        first.set("sourcebilltype", "ar_busbill");
        first.getDynamicObjectCollection("entry").get(0).set("e_srcentryid", busRow);
        savedBill(first);
        // Links the business bill to the finance bill in the tracker, with row ids 0, before the
        // submit.
        BFTrackerServiceHelper.addLink("ar_busbill", bus.getLong("id"), 0L, "ar_finarbill", first.getLong("id"), 0L);
        assertOk(run("submit", "ar_finarbill", reload(first)));
        // Submit is expected to set billsrctype "2" on a bill pushed from a business bill.
        assertEquals("2", reload(first).getString("billsrctype"));
        // the bad-debt reserve of the source business bill follows its open amount
        assertEquals(0, dec("40").compareTo(reload(reserve).getBigDecimal("unsettleamt")));
        // 100 was reserved and 40 is left unsettled, so the reserve is partly settled.
        assertEquals("partsettle", reload(reserve).getString("settlestatus"));

        final DynamicObject second = finBill(base, "60");
        second.set("sourcebilltype", "ar_busbill");
        second.getDynamicObjectCollection("entry").get(0).set("e_srcentryid", busRow);
        // A second 60 against the same row is already refused at save, because 60 is more than the
        // 40 left on the business bill.
        assertFalse(run("save", "ar_finarbill", second).isSuccess());
        // with the tolerance switch the save leaves the check to submit
        System.setProperty("busPaysecurityUseTolerance", "true");
        try {
            assertOk(run("save", "ar_finarbill", second));
        } finally {
            System.clearProperty("busPaysecurityUseTolerance");
        }
        // The submit still refuses it and names the business bill BUS1 in its message.
        final OperationResult result = run("submit", "ar_finarbill", reload(second));
        assertFalse(result.isSuccess());
        assertTrue(messages(result).toString(), messages(result).get(0).contains("BUS1"));
    }

    @Test
    public void submitSetsInvoicedAmountsAndAdjustTypeAndItsValidatorsStopBadBills() {
        final DynamicObject fromInvoice = finBill(base, "100");
        // Sourced from ar_invoice, so submit is expected to mark it fully invoiced.
        fromInvoice.set("sourcebilltype", "ar_invoice");
        final DynamicObject borrow = finBill(base, "-30");
        // The arfin_borrowar_BT_S bill type on a negative bill; submit is expected to set
        // adjusttype "buckle".
        borrow.set("billtype", saved("bos_billtype", "number", "arfin_borrowar_BT_S", "name", "Adjust"));
        final DynamicObject tooMuchBadDebt = finBill(base, "100");
        tooMuchBadDebt.set("isbaddebt", Boolean.TRUE);
        // A bad debt of 120 on a bill of 100.
        tooMuchBadDebt.set("baddebtamt", dec("120"));
        final DynamicObject lateAdjust = finBill(base, "-30");
        lateAdjust.set("billtype", borrow.get("billtype"));
        lateAdjust.set("sourcebilltype", "ar_finarbill");
        // The same adjust bill type, but its source receivable is only saved, not audited.
        lateAdjust.set("sourcebillid", savedBill(finBill(base, "100")).getPkValue());

        final DynamicObject src = finBill(base, "100");
        // The source's premiumamt is a positive 30, while the premium bill below is -10.
        src.set("premiumamt", dec("30"));
        final DynamicObject wrongWay = finBill(base, "-10");
        wrongWay.set("ispremium", Boolean.TRUE);
        wrongWay.set("sourcebilltype", "ar_finarbill");
        wrongWay.set("sourcebillid", savedBill(src).getPkValue());
        // Saved through the operation, then its row's e_unverifyamt is set to 1 and stored
        // directly, so it no longer equals the amount.
        final DynamicObject tampered = savedBill(finBill(base, "100"));
        tampered.getDynamicObjectCollection("entry").get(0).set("e_unverifyamt", dec("1"));
        store(tampered);

        final OperationResult result;
        // forceValidateAmt is set only around this submit.
        System.setProperty("forceValidateAmt", "true");
        try {
            // Six bills in one run: fromInvoice reaches "B" and borrow gets its adjust type, while
            // the other four are expected to stay saved ("A").
            result = run("submit", "ar_finarbill", savedBill(fromInvoice), savedBill(borrow), savedBill(tooMuchBadDebt),
                savedBill(lateAdjust), savedBill(wrongWay), reload(tampered));
        } finally {
            System.clearProperty("forceValidateAmt");
        }

        final DynamicObject invoiced = reload(fromInvoice);
        assertEquals("B", invoiced.getString("billstatus"));
        assertEquals(0, dec("100").compareTo(invoiced.getBigDecimal("invoicedamt")));
        // 100 is invoiced and nothing is left uninvoiced, on both the header and the row.
        assertEquals(0, invoiced.getBigDecimal("uninvoicedamt").signum());
        assertEquals(0, dec("100").compareTo(invoiced.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_invoicedamt")));
        assertEquals("buckle", reload(borrow).getString("adjusttype"));
        assertEquals("A", reload(tooMuchBadDebt).getString("billstatus"));
        assertEquals("A", reload(lateAdjust).getString("billstatus"));
        // All messages are joined into one string, so each fragment is found wherever it appears.
        final String all = messages(result).toString();
        assertTrue(all, all.contains("坏账金额不能超过应收金额"));
        assertTrue(all, all.contains("未审核，不能提交借贷项调整单"));
        assertTrue(all, all.contains("质保金金额方向不一致"));
        assertTrue(all, all.contains("未核销金额与金额不相等"));
        assertEquals("A", reload(wrongWay).getString("billstatus"));
        assertEquals("A", reload(tampered).getString("billstatus"));
    }
}
