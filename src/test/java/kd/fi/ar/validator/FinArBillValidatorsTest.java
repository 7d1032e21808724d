/*
 * Builds finance receivables with finAr and rows, and runs save, submit, unsubmit, unaudit,
 * invoiceadjust and transfer on them. It also runs confirm on debt-transfer bills made by the
 * confirm helper, checking every result through expect. baseData saves an organisation, a
 * customer, a CNY currency with two decimals and a bill type, which finAr puts on every header
 * with exchange rate 1. Each test mixes passing and failing bills in one call, so counts and
 * messages show which rule applies to which bill.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * Validators the registry puts on finance receivable operations and on the debt-transfer confirm.
 */
public class FinArBillValidatorsTest extends ValidatorTestSupport {

    private DynamicObject org;
    /**
     * The fixed order is organisation, customer, currency, bill type; finAr reads base[1] to
     * base[3] by position.
     */
    private DynamicObject[] base;

    @Before
    public void baseData() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        final DynamicObject cny = saved("bd_currency", "number", "CNY", "amtprecision", 2);
        base = new DynamicObject[] {org, saved("bd_customer", "number", "C1"), cny, saved("bos_billtype", "number", "arfin_standard_BT_S")};
    }

    private DynamicObject finAr(final String billNo, final Object... fields) {
        // Defaults are set first and fields applied afterwards through with, so a caller can
        // override org, currency or any other default.
        return with(newObj("ar_finarbill", "billno", billNo, "org", org, "recorg", org, "asstact", base[1], "asstacttype", "bd_customer",
                "currency", base[2], "basecurrency", base[2], "billtype", base[3], "exchangerate", d(1), "bizdate", new Date()), fields);
    }

    private static DynamicObject rows(final DynamicObject bill, final String field, final Object... values) {
        for (final Object value : values) {
            // Integer values go through d; anything else, such as the Long core bill ids, is
            // stored unchanged.
            addRow(bill, "entry", field, value instanceof Integer ? d((Integer) value) : value);
        }
        return bill;
    }

    @Test
    public void premiumBillOnSaveKeepsToOneCoreBill() {
        // A1 has a premium and two core bills, A2 a premium and one core bill twice, and A3 no
        // premium. Only A1 breaks the rule.
        expect(run("save", "ar_finarbill", rows(finAr("A1", "premiumamt", d(10)), "corebillid", 1L, 2L),
                rows(finAr("A2", "premiumamt", d(10)), "corebillid", 1L, 1L), rows(finAr("A3"), "corebillid", 1L, 2L)),
                2, "含质保金的财务应收单，不允许存在多个不同的核心单据");
    }

    @Test
    public void premiumBillOnSubmitMustCarryItsSourcePremium() {
        final Object source = save(finAr("A0", "premiumamt", d(500), "billstatus", "C")).getPkValue();
        // Source A0 is audited with a premium of 500. P1's recamount of 500, with rows 300 + 200,
        // matches it; the second bill's 400, with rows 300 + 100, does not.
        final DynamicObject equal = rows(finAr("P1", "recamount", d(500), "ispremium", true, "sourcebillid", source), "e_recamount", 300, 200);
        expect(run("submit", "ar_finarbill", equal,
                rows(finAr("p2", "recamount", d(400), "ispremium", true, "sourcebillid", source), "e_recamount", 300, 100)),
                1, "质保金单据P2应收金额与上游财务应收单质保金金额不一致");
    }

    @Test
    public void submitKeepsSalesOrderLineWithinDeliveryLimit() {
        final DynamicObject order = newObj("sm_salorder", "billno", "SO1");
        addRow(order, "billentry", "entrysettleorg", org, "deliverbaseqtyup", d(100));
        final Object[] line = {"seq", 1, "e_corebilltype", "sm_salorder", "corebillid", save(order).getPkValue(),
            "corebillentryid", order.getDynamicObjectCollection("billentry").get(0).getPkValue()};
        // D1 gets 30, and every later saved bill gets 50.
        int qty = 30;
        // The saved bills differ in what may keep them out of the count: D2 is not audited, D3 is
        // sourced from another finance receivable, and D4 is written off.
        for (final DynamicObject bill : new DynamicObject[] {finAr("D1", "billstatus", "C"), finAr("D2", "billstatus", "A"),
            finAr("D3", "billstatus", "C", "sourcebilltype", "ar_finarbill"), finAr("D4", "billstatus", "C", "hadwrittenoff", true)}) {
            addRow(bill, "entry", line).set("e_baseunitqty", d(qty));
            save(bill);
            qty = 50;
        }
        final DynamicObject[] batch = {finAr("N1"), finAr("N2"), finAr("N3", "sourcebilltype", "ar_finarbill"), finAr("N4", "org", saved("bos_org"))};
        for (final DynamicObject bill : batch) {
            // N1 and N2 ask 40 each. N3 and N4 ask 900 but differ from them in source type or
            // organisation.
            addRow(bill, "entry", line).set("e_baseunitqty", d(bill == batch[0] || bill == batch[1] ? 40 : 900));
        }
        // The figures fit only if D1's 30 is counted together with N1 and N2: 30 + 40 + 40 = 110
        // exceeds 100, so both are named, while N3 and N4 pass.
        expect(run("submit", "ar_finarbill", batch), 2, "财务应收单N1：第1行，按销售订单查询的财务应收单累计数量已超发货上限数量", "财务应收单N2：第1行");
        final DynamicObject upToLimit = finAr("N5");
        addRow(upToLimit, "entry", line).set("e_baseunitqty", d(70));
        // Alone, 30 + 70 = 100 reaches the limit but does not exceed it.
        expect(run("submit", "ar_finarbill", upToLimit), 1);
    }

    @Test
    public void unsubmitOfSettledBillNeedsItsSettleRecordsUndone() {
        final DynamicObject settled = save(finAr("U1", "billstatus", "B", "settlestatus", "partsettle"));
        final DynamicObject unsettled = save(finAr("U2", "billstatus", "B", "settlestatus", "unsettle"));
        // U1 is the main bill of a settle record, U2 appears only in a record's entry row, and U3
        // is settled with no record.
        saved("ar_settlerecord", "mainbillid", settled.getPkValue());
        final DynamicObject record = newObj("ar_settlerecord");
        addRow(record, "entry", "billid", unsettled.getPkValue());
        save(record);
        expect(run("unsubmit", "ar_finarbill", settled, unsettled, save(finAr("U3", "billstatus", "B", "settlestatus", "settled"))),
                2, "单据存在结算记录，请先反结算。");
        // U2 went through unsubmit back to status A, even though a record lists it in an entry
        // row.
        assertEquals("A", reload(unsettled).getString("billstatus"));
        // reversed records (a blue one written off and its red one) do not block
        final DynamicObject reversed = save(finAr("U4", "billstatus", "B", "settlestatus", "settled"));
        // One record is written off and the other is its reversing record; together they do not
        // count.
        saved("ar_settlerecord", "mainbillid", reversed.getPkValue(), "hadwrittenoff", true);
        saved("ar_settlerecord", "mainbillid", reversed.getPkValue(), "iswrittenoff", true);
        expect(run("unsubmit", "ar_finarbill", reversed), 1);
    }

    @Test
    public void invoiceAdjustTakesAuditedInvoicedBillsOnly() {
        // I1 has billsrctype 4, which its message ties to adjustment bills. I2 has no invoiced
        // amount, and I3 is partly invoiced. I1 and I2 draw the two messages.
        final DynamicObject part = save(finAr("I3", "billstatus", "C", "invoicedamt", d(50), "recamount", d(113)));
        expect(run("invoiceadjust", "ar_finarbill", save(finAr("I1", "billstatus", "C", "billsrctype", "4", "invoicedamt", d(50))),
                save(finAr("I2", "billstatus", "C", "recamount", d(113))), part, save(finAr("I4", "billstatus", "B", "billsrctype", "4"))),
                2, "财务应收单为发票调差生成的借贷项调整单，不能调差。", "财务应收单I2尚未开票，不能调差。");
    }

    @Test
    public void debtTransferChecksEachBillAndTheSelectionAsAWhole() {
        // This payment property is amount-based and is shared by the transfer bills below.
        final DynamicObject byAmount = saved("bd_payproperty", "isbasedonamt", true);
        final Object[] common = {"billstatus", "C", "payproperty", byAmount, "recamount", d(113)};
        // T1's rows have unlocked amounts 0 and 13, and T3's single row has 0. T2 is then marked
        // settled.
        final DynamicObject open = save(rows(finAr("T1", common), "e_unlockamt", 0, 13));
        final DynamicObject settled = save(finAr("T2", common));
        final DynamicObject locked = save(rows(finAr("T3", common), "e_unlockamt", 0));
        save(with(settled, "settlestatus", "settled"));
        // With no coding rule for ar_finarbill, every selected bill gets the same message and none
        // passes.
        expect(run("transfer", "ar_finarbill", open, settled, locked), 0, "没有编码规则", "没有编码规则", "没有编码规则");
        saved("bos_coderule", "bizobject", "ar_finarbill", "prefix", "AR-");
        // Once a rule exists, the per-bill settlement and unlocked-amount checks apply, and one
        // bill passes.
        expect(run("transfer", "ar_finarbill", open, settled, locked), 1, "结算状态不等于全部结算时", "明细行未锁定金额不为0");
        // T4 uses a different currency, so both selected bills get the currency message.
        expect(run("transfer", "ar_finarbill", open, save(finAr("T4", "payproperty", byAmount, "recamount", d(5), "currency", saved("bd_currency")))),
                0, "所选单据的结算币不一致", "所选单据的结算币不一致");
        // T5's recamount of −5 opposes T1's 113, so both bills get the direction message.
        expect(run("transfer", "ar_finarbill", open, save(finAr("T5", "payproperty", byAmount, "recamount", d(-5)))),
                0, "应收金额方向一致", "应收金额方向一致");
    }

    @Test
    public void unauditNeedsLockedAmountsSettled() {
        final Object[] audited = {"billstatus", "C", "settlestatus", "unsettle"};
        final DynamicObject premiumLocked = finAr("L3", audited);
        premiumLocked.set("premiumamt", d(100));
        // L3 has locked 1000 and settled 900 in both entries, a gap equal to its premium of 100.
        addRow(premiumLocked, "entry", "e_lockedamt", d(1000), "e_settledamt", d(900));
        addRow(premiumLocked, "planentity", "planlockedamt", d(1000), "plansettledamt", d(900));
        final DynamicObject cash = with(finAr("L5", audited), "paymode", "CASH");
        final DynamicObject[] bills = {finAr("L1", audited), finAr("L2", audited), premiumLocked, finAr("L4", audited),
            cash, finAr("L6", "billstatus", "C", "settlestatus", "partsettle")};
        addRow(bills[0], "entry", "e_lockedamt", d(50));
        addRow(bills[1], "planentity", "planlockedamt", d(50));
        // L4's gap is 1000 − 850 = 150, which its premium of 100 does not cover.
        addRow(with(bills[3], "premiumamt", d(100)), "entry", "e_lockedamt", d(1000), "e_settledamt", d(850));
        // L5 has paymode CASH, with 50 locked and nothing settled.
        addRow(cash, "entry", "e_lockedamt", d(50));
        for (final DynamicObject bill : bills) {
            save(bill);
        }
        // L6 is partly settled and gets a settle record with autosettletype 5, which leads to the
        // last message.
        saved("ar_settlerecord", "mainbillid", bills[5].getPkValue(), "autosettletype", "5");
        // L1, L2 and L4 get the lock messages and L6 gets the settle message, which leaves L3 and
        // L5 passing.
        expect(run("unaudit", "ar_finarbill", bills), 2, "单据编号L1：已锁定金额与已结算金额不一致", "单据编号L2：", "单据编号L4：",
                "财务应收单L6存在结算关系为“应收收款”且辅方单据经收款认领");
    }

    @Test
    public void transferConfirmKeepsWithinTheSourceBalance() {
        final DynamicObject byAmount = saved("bd_payproperty", "isbasedonamt", true);
        // S1's balance is 50 + 30 = 80 in unlocked amounts.
        final DynamicObject source = save(rows(finAr("S1", "payproperty", byAmount), "e_unlockamt", 50, 30));
        final DynamicObject cleared = save(finAr("S2", "payproperty", byAmount));
        // Transfers of 50 + 30 = 80 match the balance. In the following lines, 60 + 30 = 90 and a
        // negative −10 are refused.
        expect(confirm(byAmount, source, 50, source, 30), 1);
        expect(confirm(byAmount, source, 60, source, 30), 0, "转移应收金额合计超过了源单应收余额");
        expect(confirm(byAmount, source, -10), 0, "转移应收金额合计超过了源单应收余额");
        // S2 has no rows, so even a transfer of 1 exceeds its balance.
        expect(confirm(byAmount, source, 10, cleared, 1), 0, "转移应收金额合计超过了源单应收余额");
        expect(confirm(saved("bd_payproperty", "isbasedonamt", false), source, 10), 0, "是否金额基准”与源单不一致");
        expect(confirm(byAmount), 0, "转入明细不允许为空");
        // Sets parameter ar_003 to 2 for the organisation; after that, confirm asks for a receipt
        // plan.
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), Collections.<String, Object>singletonMap("ar_003", "2"));
        expect(confirm(byAmount, source, 10), 0, "请补充转入收款计划");
    }

    private kd.bos.entity.operate.result.OperationResult confirm(final DynamicObject payProperty, final Object... sourceAndAmounts) {
        final DynamicObject transfer = newObj("ar_finartransfer", "org", org, "payproperty", payProperty);
        // Arguments are read as pairs of source bill and Integer amount, each pair becoming one
        // transfer row. A value of another type throws ClassCastException.
        for (int i = 0; i < sourceAndAmounts.length; i += 2) {
            addRow(transfer, "entryentity", "e_srcfinbillid", ((DynamicObject) sourceAndAmounts[i]).getPkValue(),
                    "e_transrecamount", d((Integer) sourceAndAmounts[i + 1]));
        }
        return run("confirm", "ar_finartransfer", transfer);
    }
}
