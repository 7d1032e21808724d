/*
 * Runs unsettle on settle records and checks pass counts and messages in order. Before each test a
 * receivable bill in status C and a receipt in status D are saved; record() makes each settle
 * record with the receivable as main bill and one row on the receipt, and tests vary fields or add
 * links and bills to reach each refusal.
 */
package kd.fi.ar.validator;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * The unsettle check of settle records (ar_settlerecord).
 */
public class SettleValidatorsTest extends ValidatorTestSupport {

    /**
     * Rebuilt before every test, so status changes made by one test do not carry into the next.
     */
    private DynamicObject finAr;
    private DynamicObject receipt;

    private static DynamicObject bill(final String entity, final String status, final String amountField, final int amount) {
        final DynamicObject bill = newObj(entity, "billstatus", status);
        addRow(bill, "entry", amountField, d(amount));
        return save(bill);
    }

    private static Object rowId(final DynamicObject bill) {
        return bill.getDynamicObjectCollection("entry").get(0).getPkValue();
    }

    @Before
    public void bills() {
        finAr = bill("ar_finarbill", "C", "e_unlockamt", 30);
        receipt = bill("cas_recbill", "D", "e_unsettledamt", 30);
    }

    /** A record of finAr (main) settled with receipt (one row): 100 payable, 50 settled on each side. */
    private DynamicObject record(final String billNo, final Object... fields) {
        // Extra fields go through with() before the row is added, so they replace header defaults
        // only; the row always points at receipt.
        final DynamicObject record = newObj("ar_settlerecord", "billno", billNo, "billentity", "ar_finarbill", "mainbillid",
                finAr.getPkValue(), "mainbillentryid", rowId(finAr), "settlerelation", "recsettle", "settletype", "manual",
                "autosettletype", "0", "settleentry", "1", "mainpayableamt", d(100), "totalsettleamt", d(50));
        addRow(with(record, fields), "entry", "e_billentity", "cas_recbill", "billid", receipt.getPkValue(), "billentryid",
                rowId(receipt), "e_settleentry", "1", "payableamt", d(100), "settleamt", d(50));
        return save(record);
    }

    @Test
    public void unsettleRefusesRecordsUndoneElsewhere() {
        final DynamicObject liquidation = record("S10");
        liquidation.getDynamicObjectCollection("entry").get(0).set("billtype", "ar_liquidation");
        final DynamicObject partReversed = record("S11");
        addRow(partReversed, "entry", "e_billentity", "cas_recbill", "billid", receipt.getPkValue(), "e_hadwrittenoff", true);
        final DynamicObject linked = record("S6", "autosettletype", "1");
        // Of twelve records only S1 passes; S12, whose main bill id 1 matches no saved bill, gets
        // its message first, ahead of S2 to S11 in order.
        expect(run("unsettle", "ar_settlerecord", record("S1"), record("S2", "settlerelation", "arwriteoff"),
                record("S3", "settlerelation", "baddebtloss"), record("S4", "settlerelation", "artransfer"),
                record("S5", "settlerelation", "arpremsettle"), linked, record("S7", "autosettletype", "5"),
                record("S8", "settletype", "fromeas"), record("S9", "hadwrittenoff", true), liquidation, partReversed,
                record("S12", "mainbillid", 1L)), 1, "单据编号为S12的单据已删除", "“应收红蓝冲销”", "“坏账损失”", "“债权转移”", "“转出质保金”",
                "主辅方单据存在关联关系", "经收款认领按核心单据自动结算", "EAS集成", "结算记录已被红冲", "“未清项清理单”", "辅方存在被红冲");
        // With allowBotpUsettle set, the linked record S6 passes; the property is JVM-wide, so
        // finally clears it.
        System.setProperty("allowBotpUsettle", "true");
        try {
            expect(run("unsettle", "ar_settlerecord", linked), 1);
        } finally {
            System.clearProperty("allowBotpUsettle");
        }
    }

    @Test
    public void paymentOffsetsReceiptIsRefusedForRefunds() {
        final DynamicObject[] records = new DynamicObject[3];
        // Each record's main bill is a payment bill with -30 unsettled; only P1 is settled
        // automatically, and only P0's payment bill has an upstream ap_finapbill link.
        for (int i = 0; i < 3; i++) {
            final DynamicObject payBill = bill("cas_paybill", "D", "e_unsettledamt", -30);
            records[i] = record("P" + i, "settlerelation", "payrecsettle", "billentity", "cas_paybill", "mainbillid",
                    payBill.getPkValue(), "mainbillentryid", rowId(payBill), "settletype", i == 1 ? "auto" : "manual");
            if (i == 0) {
                BFTrackerServiceHelper.addLink("ap_finapbill", (Long) saved("ap_finapbill").getPkValue(), 0L, "cas_paybill",
                        (Long) payBill.getPkValue(), (Long) rowId(payBill));
            }
        }
        expect(run("unsettle", "ar_settlerecord", records), 1, "付款单上游存在财务应付单的退款退票业务", "结算记录为退款退票业务生成的");
        saved("ap_refundrenote_record", "recbillid", receipt.getPkValue());
        // After a refund record names the receipt, P2 run alone is refused as made by refund
        // business.
        expect(run("unsettle", "ar_settlerecord", records[2]), 0, "结算记录为退款退票业务生成的");
    }

    @Test
    public void redReversalRecordsAreUnsettledOneAtATimeWithinQuota() {
        final DynamicObject red = record("W1", "iswrittenoff", true);
        // A red-reversal record run with another gives one message and neither passes; run alone
        // it passes.
        expect(run("unsettle", "ar_settlerecord", red, record("W2")), 0, "红冲生成的结算记录不允许批量反结算。");
        expect(run("unsettle", "ar_settlerecord", red), 1);
        // The header now reads 50 settled against -100 payable, over the main quota; setting the
        // row payable to -100 and the header back to 100 moves the fault to the auxiliary side.
        expect(run("unsettle", "ar_settlerecord", with(red, "mainpayableamt", d(-100))), 0, "主方单据已结算金额需小于等于单据应收金额");
        red.getDynamicObjectCollection("entry").get(0).set("payableamt", d(-100));
        expect(run("unsettle", "ar_settlerecord", with(red, "mainpayableamt", d(100))), 0, "辅方单据已结算金额需小于等于单据应收金额");
        save(with(receipt, "billstatus", "C"));
        expect(run("unsettle", "ar_settlerecord", red), 0, "辅方单据状态不等于已收款");
        save(with(finAr, "billstatus", "B"));
        expect(run("unsettle", "ar_settlerecord", red), 0, "主方单据状态不等于已审核");
        // Main bill id 1 and row bill id 2 match no saved bill, so both sides count as deleted.
        final DynamicObject orphan = record("W3", "mainbillid", 1L);
        orphan.getDynamicObjectCollection("entry").get(0).set("billid", 2L);
        expect(run("unsettle", "ar_settlerecord", orphan), 0, "所选结算记录的主辅方单据均被删除");
    }

    /** Bad-debt loss bills keep their rows in entry (detail) and planentry (plan): unlocked -200 against 100 payable is over quota. */
    @Test
    public void redReversalChecksBadDebtLossRowsInTheirOwnEntries() {
        final DynamicObject badDebt = bill("ar_baddebtlossbill", "C", "e_unlockamt", -200);
        addRow(badDebt, "planentry", "p_unlockamt", d(-200));
        save(badDebt);
        // The row points at the bad-debt bill's detail row with settle entry "1" on the first pass
        // and at its plan row with "2" on the second.
        for (final String entryKey : new String[] {"entry", "planentry"}) {
            final DynamicObject red = record("B" + entryKey, "iswrittenoff", true, "settlerelation", "baddebtloss");
            with(red.getDynamicObjectCollection("entry").get(0), "e_billentity", "ar_baddebtlossbill", "billid", badDebt.getPkValue(),
                    "billentryid", badDebt.getDynamicObjectCollection(entryKey).get(0).getPkValue(), "e_settleentry", "entry".equals(entryKey) ? "1" : "2");
            expect(run("unsettle", "ar_settlerecord", red), 0, "辅方单据已结算金额需小于等于单据应收金额");
        }
    }
}
