/*
 * Runs save, submit, checkinventorycost and getcost on revenue confirmation bills and checks the
 * pass count and the messages, in order. Each test first puts base data, source bills, tracker
 * links or cost and verify records in the store, then builds bills through rev() in the org made
 * before each test.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * Validators the registry puts on revenue confirmation bill (ar_revcfmbill) operations.
 */
public class RevCfmBillValidatorsTest extends ValidatorTestSupport {

    private DynamicObject org;

    @Before
    public void baseData() {
        org = saved("bos_org", "number", "O1");
    }

    /**
     * Fields are name/value pairs applied after billno and org, so a trailing "org" pair moves the
     * bill to another org.
     */
    private DynamicObject rev(final String billNo, final Object... fields) {
        return with(newObj("ar_revcfmbill", "billno", billNo, "org", org), fields);
    }

    @Test
    public void manualConfirmationFromBusBillAlreadyConfirmedDownstreamIsRefused() {
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), Collections.<String, Object>singletonMap("ar_005", true));
        final DynamicObject[] buses = {saved("ar_busbill"), saved("ar_busbill")};
        final DynamicObject[] bills = {rev("R1"), rev("R2"), rev("R3", "org", saved("bos_org"))};
        // Bus bill 0 gets a downstream finance bill in status C and bus bill 1 one in status B,
        // each tied by a tracker link.
        for (int i = 0; i < 2; i++) {
            final DynamicObject finAr = newObj("ar_finarbill", "billstatus", i == 0 ? "C" : "B");
            addRow(finAr, "entry", "e_srcid", buses[i].getPkValue());
            BFTrackerServiceHelper.addLink("ar_busbill", (Long) buses[i].getPkValue(), 0L, "ar_finarbill", (Long) save(finAr).getPkValue(), 0L);
        }
        // R1 and R3 draw on bus bill 0, R2 on bus bill 1; only R1 is refused, since R2's
        // downstream bill is in status B and R3's org lacks ar_005.
        for (int i = 0; i < 3; i++) {
            addRow(with(bills[i], "sourcebilltype", "ar_busbill"), "entry", "e_sourcebillid", buses[i % 2].getPkValue());
        }
        expect(run("save", "ar_revcfmbill", bills), 2, "不允许从暂估确认收入");
    }

    @Test
    public void importedConfirmationsCheckDateBillTypeAndConfiguredCodes() {
        // Start date 2024-01-01, current date 2024-03-01: an imported confirmation dated
        // 2024-02-01 is before the current date and refused.
        saved("ar_init", "org", org, "startdate", day("2024-01-01"), "currentdate", day("2024-03-01"));
        final DynamicObject revType = saved("bos_billtype", "number", "ar_revcfmbill_BT_S", "billformid", "ar_revcfmbill");
        final DynamicObject finType = saved("bos_billtype", "number", "arfin_standard_BT_S", "billformid", "ar_finarbill");
        expect(importRev(day("2024-02-01"), revType), 0, "“确认日期”应晚于或等于公司当前日期");
        expect(importRev(day("2024-03-01"), finType), 0, "标识实体ar_revcfmbill中不包含编码为:arfin_standard_BT_S的类型。");
        expect(importRev(day("2024-03-15"), null), 0, "请填写单据类型。");
        // Two unsaved bills of one call share an id; each is checked.
        expect(run("save", "ar_revcfmbill", rev("R", "billsrctype", "1", "bizdate", day("2024-02-01"), "billtype", revType),
                rev("R", "billsrctype", "1", "bizdate", day("2024-02-01"), "billtype", revType)), 0, "“确认日期”", "“确认日期”");
        // Config property "2" makes the configured code required; otherCode belongs to M3, so it
        // does not match M2 on row 2.
        final DynamicObject configured = saved("bd_material", "number", "M2", "configproperties", "2");
        final DynamicObject otherCode = saved("bd_configuredcode", "material", saved("bd_material", "number", "M3"));
        final DynamicObject bill = rev("R1", "billsrctype", "1", "billtype", revType);
        addRow(bill, "entry", "e_material", configured);
        addRow(bill, "entry", "e_material", configured, "configuredcode", otherCode);
        expect(run("save", "ar_revcfmbill", bill), 0, "明细第1行“配置号”不能为空。", "明细第2行，导入的“配置号”与物料不匹配。");
        final DynamicObject cleared = rev("R2", "billsrctype", "1", "billtype", revType);
        // With config property "1" the mismatching code is accepted, and the save clears it from
        // the row.
        addRow(cleared, "entry", "e_material", saved("bd_material", "configproperties", "1"), "configuredcode", otherCode);
        expect(run("save", "ar_revcfmbill", cleared), 1);
        assertNull(reload(cleared).getDynamicObjectCollection("entry").get(0).get("configuredcode"));
        expect(run("save", "ar_revcfmbill", rev("R3", "billsrctype", "1", "org", saved("bos_org"), "billtype", finType)), 0,
                "不包含编码为:arfin_standard_BT_S的类型");
    }

    private OperationResult importRev(final Date bizDate, final DynamicObject billType) {
        return run("save", "ar_revcfmbill", rev("R", "billsrctype", "1", "bizdate", bizDate, "billtype", billType));
    }

    @Test
    public void submitChecksConfirmedAmountsAgainstRowAmountsAndCorrectsTheHeader() {
        // R4 sets no header amounts; after submit its header amount and unverified amount read
        // 100, its row's values.
        final DynamicObject consistent = revRow(rev("R4"), 100);
        // R1 (confirm 120 against 100) gives four messages, row and header for confirmed and
        // unverified amounts; R2 (-30 against 100) gives the two direction messages; R3, of the
        // borrowar type, passes with 120, as does R4.
        expect(run("submit", "ar_revcfmbill", revRow(rev("R1"), 120), revRow(rev("R2"), -30),
                revRow(rev("R3", "billtype", saved("bos_billtype", "number", "ar_revcfmbill_borrowar_BT_S")), 120), consistent),
                2, "第1行：确认金额绝对值大于金额绝对值", "第1行：未核销金额绝对值大于金额绝对值", "表头确认金额绝对值大于表头总金额绝对值",
                "表头未核销金额绝对值大于表头总金额绝对值", "第1行：确认金额与金额方向不一致", "表头确认金额与表头总金额方向不一致");
        assertEquals(0, d(100).compareTo(reload(consistent).getBigDecimal("amount")));
        assertEquals(0, d(100).compareTo(reload(consistent).getBigDecimal("unverifyamt")));
        final DynamicObject verified = revRow(rev("R5"), 100);
        verified.getDynamicObjectCollection("entry").get(0).set("e_verifiedamt", d(5));
        expect(run("submit", "ar_revcfmbill", save(verified)), 0, "第1行：已核销金额应等于0");
    }

    /**
     * Unverified amount is the confirmed amount floored at 0, so -30 gives 0 and 120 gives 120.
     */
    private static DynamicObject revRow(final DynamicObject bill, final int confirmed) {
        addRow(bill, "entry", "seq", 1, "e_amount", d(100), "e_quantity", d(10), "e_confirmamt", d(confirmed),
                "e_confirmqty", d(10), "e_unverifyamt", d(Math.max(confirmed, 0)), "e_unverifyqty", d(10));
        return bill;
    }

    @Test
    public void submitChecksConfirmRateAndSourcePaymentBasis() {
        final DynamicObject byAmount = saved("bd_payproperty", "isbasedonamt", true);
        final Object source = saved("ar_finarbill", "payproperty", byAmount).getPkValue();
        // R1's rate 150 is out of range, yet R2 passes with it under the borrowar type; R3's
        // payment property differs from its source's amount-based one; R4 (rate 0) and R5 (no
        // rate, nonexistent source id 1) get the missing-rate message; R6 matches its source and
        // -100 is in range.
        expect(run("submit", "ar_revcfmbill", rev("R1", "confirmrate", d(150)),
                rev("R2", "confirmrate", d(150), "billtype", saved("bos_billtype", "number", "ar_revcfmbill_borrowar_BT_S")),
                rev("R3", "sourcebilltype", "ar_finarbill", "sourcebillid", source, "payproperty", saved("bd_payproperty")),
                rev("R4", "confirmway", "RATE", "confirmrate", d(0)),
                rev("R5", "sourcebilltype", "ar_finarbill", "sourcebillid", 1L, "confirmway", "RATE"),
                rev("R6", "sourcebilltype", "ar_finarbill", "sourcebillid", source, "payproperty", byAmount, "confirmway", "RATE",
                        "confirmrate", d(-100))),
                2, "收入确认比例(%)必须大于等于-100并且小于等于100", "是否金额基准需与上游单据保持一致", "请填写“收入确认比例(%)”。",
                "请填写“收入确认比例(%)”。");
    }

    @Test
    public void inventoryCostCheckComparesVerifiedRowsWithActualCost() {
        final Object salOut = costedSalOut(null);
        // W1-W4 are verified with inventory cost 400, 400 (vouchered), 500 and 1; W5 is a
        // reversal, W6 has been reversed, W7 is partly verified.
        final DynamicObject[] bills = {costBill("W1", 400, false), costBill("W2", 400, true), costBill("W3", 500, false),
            costBill("W4", 1, false), save(rev("W5", "iswrittenoff", true)), save(rev("W6", "hadwrittenoff", true)),
            save(rev("W7", "verifystatus", "partverify"))};
        // Only W1-W3 get a verify record for 10 units, so their actual cost is 10 × 50 = 500: W3
        // matches and passes, W1 and W2 differ, and W4, with no record, passes too.
        for (int i = 0; i < 3; i++) {
            final DynamicObject record = newObj("ar_verifyrecord", "billid", salOut);
            addRow(record, "entry", "e_billid", bills[i].getPkValue(), "e_billtype", "ar_revcfmbill", "e_verifyqty", d(10),
                    "e_billentryid", bills[i].getDynamicObjectCollection("entry").get(0).getPkValue());
            save(record);
        }
        expect(run("checkinventorycost", "ar_revcfmbill", bills), 2, "冲销的收入确认单无需", "已被冲销的", "未全部核销的",
                "明细第1行，存货成本与存货核算的实际成本不等，请重新获取成本。", "明细第1行，存货成本与存货核算的实际成本不等，且单据已生成凭证");
    }

    private DynamicObject costBill(final String billNo, final int inventoryCost, final boolean vouchered) {
        final DynamicObject bill = rev(billNo, "verifystatus", "verified", "isvoucher", vouchered);
        addRow(bill, "entry", "e_inventorycost", d(inventoryCost));
        return save(bill);
    }

    /** A sales-out bill whose cost record gives 50 a unit (500 for 10). */
    private static Object costedSalOut(final Date bookDate) {
        final Object salOut = saved("im_saloutbill").getPkValue();
        final DynamicObject cost = newObj("cal_costrecord", "bizbillid", salOut, "bookdate", bookDate);
        addRow(cost, "entry", "baseqty", d(10), "actualcost", d(500));
        save(cost);
        return salOut;
    }

    @Test
    public void getCostNeedsAVerifiedBillWithCostedOutboundRecords() {
        final Object costed = costedSalOut(day("2024-01-01"));
        final Object notCosted = saved("im_saloutbill").getPkValue();
        final DynamicObject[] bills = {save(rev("G1", "verifystatus", "verified")), save(rev("G2", "verifystatus", "verified")),
            save(rev("G3", "verifystatus", "verified")), save(rev("G4", "hadwrittenoff", true)), save(rev("G5", "iswrittenoff", true)),
            save(rev("G6", "isvoucher", true, "verifystatus", "verified")), save(rev("G7", "verifystatus", "unverify")),
            save(rev("G8", "verifystatus", "partverify"))};
        // Each triple is bill index, outbound bill id and product type: G1 has a costed normal
        // record and an uncosted kit-parent one, G2 a costed and an uncosted normal one, G3 only
        // an uncosted normal one.
        final Object[][] records = {{0, costed, "normal"}, {0, notCosted, "kitparent"}, {1, costed, "normal"}, {1, notCosted, "normal"},
            {2, notCosted, "normal"}};
        for (final Object[] r : records) {
            final DynamicObject record = newObj("cal_salwfrecord", "billid", r[1], "billtype", "im_saloutbill", "producttype", r[2],
                    "billdate", day("2024-02-01"));
            addRow(record, "entry", "e_billid", bills[(Integer) r[0]].getPkValue(), "e_billtype", "ar_revcfmbill");
            save(record);
        }
        // Only G1 passes; G2 and G3 give the first two messages and G4-G8 are refused for
        // reversal, voucher or verify state.
        expect(run("getcost", "ar_revcfmbill", bills), 1, "核销拆单未完成", "请进行出库核算",
                "已冲销的", "冲销的", "已生成凭证的", "不存在核销记录", "未完全核销");
        // With the weak check on, G2 and G3 both pass; the property is JVM-wide, so finally clears
        // it.
        System.setProperty("inventoryCostWeakCheck", "true");
        try {
            expect(run("getcost", "ar_revcfmbill", bills[1], bills[2]), 2);
        } finally {
            System.clearProperty("inventoryCostWeakCheck");
        }
    }
}
