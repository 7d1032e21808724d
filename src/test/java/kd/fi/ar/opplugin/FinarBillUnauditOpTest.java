package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class FinarBillUnauditOpTest extends FinArBillFixture {

    @Test
    public void unauditUndoesSettlementWriteOffWriteBackAndRevenueConfirmation() {
        param("ar_016", true);
        param("ar_013", true);
        param("ar_005", true);
        final DynamicObject order = salesOrder();
        final DynamicObject bus = busBill(order);
        final DynamicObject rec = receipt("150", "SO1");
        final DynamicObject fin = audited(pushed(bus));
        assertEquals(1, query("ar_revcfmbill", "id").size());

        assertOk(run("unaudit", "ar_finarbill", fin));

        final DynamicObject bill = reload(fin);
        assertEquals("unsettle", bill.getString("settlestatus"));
        assertAmt("200", bill.getBigDecimal("unsettleamount"));
        assertAmt("0", row(bill, "entry").getBigDecimal("e_lockedamt"));
        assertAmt("200", row(bill, "planentity").getBigDecimal("unplansettleamt"));
        assertTrue(query("ar_settlerecord", "id").isEmpty());
        assertAmt("150", row(reload(rec), "entry").getBigDecimal("e_unsettledamt"));
        assertAmt("200", row(reload(bus), "entry").getBigDecimal("e_unwoffamt"));
        assertAmt("2", row(reload(bus), "entry").getBigDecimal("e_unwoffqty"));
        assertEquals(1, query("ar_busbill", "id").size());
        assertAmt("0", row(reload(order), "billentry").getBigDecimal("sumrecamount"));
        assertTrue(query("ar_revcfmbill", "id").isEmpty());
    }

    @Test
    public void unauditRemovesPremiumCounterpartAdjustmentAndZeroSettlementInOneBatch() {
        param("ar_003", "2");
        saved("bos_coderule", "bizobject", "ar_finarbill", "prefix", "AR");
        final DynamicObject company = saved("bos_org", "number", "O2", "name", "Org2");
        saved("bd_supplier", "number", "S1", "name", "Sup", "internal_company", org);
        final DynamicObject internal = saved("bd_customer", "number", "C2", "name", "Inner", "internal_company", company);
        final DynamicObject withPremium = fin(internal, "100");
        withPremium.set("premiumamt", amt(10));
        audited(withPremium);
        final DynamicObject src = audited(fin(customer, "100"));
        final DynamicObject adjust = fin(customer, "-30");
        adjust.set("billtype", saved("bos_billtype", "id", 1001L, "number", "arfin_borrowar_BT_S", "name", "adjust"));
        adjust.set("sourcebilltype", "ar_finarbill");
        adjust.set("sourcebillid", src.getPkValue());
        row(adjust, "entry").set("e_srcid", src.getPkValue());
        row(adjust, "entry").set("e_srcentryid", row(src, "entry").getPkValue());
        audited(adjust);
        final DynamicObject zero = audited(fin(customer, "0"));
        assertEquals(1, query("ap_finapbill", "id").size());
        assertEquals(1, query("ar_settlerecord", "id").size());
        assertEquals("settled", zero.getString("settlestatus"));

        assertOk(run("unaudit", "ar_finarbill", reload(withPremium), reload(adjust), zero));

        assertTrue(query("ar_finarbill", "id", new QFilter("ispremium", "=", true)).isEmpty());
        assertTrue(query("ap_finapbill", "id").isEmpty());
        assertTrue(query("ar_settlerecord", "id").isEmpty());
        assertAmt("100", reload(src).getBigDecimal("unsettleamount"));
        assertEquals("unsettle", reload(src).getString("settlestatus"));
        assertAmt("-30", reload(adjust).getBigDecimal("unsettleamount"));
        assertEquals("unsettle", reload(zero).getString("settlestatus"));
    }

    @Test
    public void unauditGivesBackThePremiumHoldAndIsRefusedOnceThePremiumBillIsSubmitted() {
        saved("bos_coderule", "bizobject", "ar_finarbill", "prefix", "AR");
        final DynamicObject fin = fin(customer, "80");
        addRow(fin, "entry", "e_quantity", amt(1), "e_amount", amt(20), "e_recamount", amt(20), "e_uninvoicedqty", amt(1));
        for (final String f : new String[] {"planpricetax", "planpricetaxloc", "unplanlockamt", "unplansettleamt"}) {
            row(fin, "planentity").set(f, amt(100));
        }
        fin.set("premiumamt", amt(10));
        audited(fin);
        assertAmt("2", reload(fin).getDynamicObjectCollection("entry").get(1).getBigDecimal("e_lockedamt"));

        assertOk(run("unaudit", "ar_finarbill", reload(fin)));
        assertAmt("0", row(reload(fin), "entry").getBigDecimal("e_lockedamt"));
        assertAmt("0", reload(fin).getDynamicObjectCollection("entry").get(1).getBigDecimal("e_lockedamt"));
        assertAmt("0", row(reload(fin), "planentity").getBigDecimal("planlockedamt"));

        audited(reload(fin));
        final DynamicObject premium = query("ar_finarbill", "id,settlestatus", new QFilter("ispremium", "=", true)).get(0);
        assertEquals("unsettle", premium.getString("settlestatus"));
        assertOk(run("submit", "ar_finarbill", BusinessDataServiceHelper.loadSingle(premium.get("id"), "ar_finarbill")));
        assertEquals(Collections.singletonList("下游单据非暂存状态，无法反审核。"), messages(run("unaudit", "ar_finarbill", reload(fin))));
    }

    @Test
    public void unauditingReversalRestoresSourceBillAndReoccupiesBusinessRows() {
        final DynamicObject bus = busBill(salesOrder());
        final DynamicObject blue = audited(pushed(bus));
        final DynamicObject reversal = BOTPHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", blue, "push failed")[0];
        assertOk(run("save", "ar_finarbill", reversal));
        assertEquals("C", reload(reversal).getString("billstatus"));
        assertTrue(reload(blue).getBoolean("hadwrittenoff"));
        assertAmt("200", row(reload(bus), "entry").getBigDecimal("e_unwoffamt"));

        // while another receivable has taken the business row again, the reversal cannot be undone
        final DynamicObject other = audited(pushed(bus));
        final OperationResult refused = run("unaudit", "ar_finarbill", reload(reversal));
        assertFalse(refused.isSuccess());
        assertTrue(messages(refused).toString(), messages(refused).get(0).contains("额度不足，反审核失败"));
        assertOk(run("unaudit", "ar_finarbill", reload(other)));
        assertOk(run("delete", "ar_finarbill", reload(other)));

        assertOk(run("unaudit", "ar_finarbill", reload(reversal)));

        assertNull(reload(reversal));
        final DynamicObject source = reload(blue);
        assertFalse(source.getBoolean("hadwrittenoff"));
        assertFalse(source.getBoolean("isinvalid"));
        assertEquals("unsettle", source.getString("settlestatus"));
        assertAmt("200", source.getBigDecimal("unsettleamount"));
        assertTrue(query("ar_settlerecord", "id").isEmpty());
        assertAmt("0", row(reload(bus), "entry").getBigDecimal("e_unwoffamt"));
    }

    @Test
    public void unauditingAPartReversalUndoesOnlyItsOwnSettlementOfTheSource() {
        final DynamicObject fin = fin(customer, "60");
        addRow(fin, "entry", "e_quantity", amt(1), "e_amount", amt(40), "e_recamount", amt(40), "e_uninvoicedqty", amt(1));
        for (final String f : new String[] {"planpricetax", "planpricetaxloc", "unplanlockamt", "unplansettleamt"}) {
            row(fin, "planentity").set(f, amt(100));
        }
        final DynamicObject blue = audited(fin);
        // the reversal takes back the first row only; the rest of the source is then settled with a receipt
        final DynamicObject reversal = BOTPHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", blue, "push failed")[0];
        reversal.getDynamicObjectCollection("entry").remove(1);
        for (final String f : new String[] {"planpricetax", "planpricetaxloc", "unplanlockamt", "unplansettleamt"}) {
            row(reversal, "planentity").set(f, amt(-60));
        }
        assertOk(run("save", "ar_finarbill", reversal));
        final DynamicObject rec = receipt("40", "");
        final DynamicObject imp = newObj("ar_settleimport", "billno", "IMP1", "billentity", "ar_finarbill", "mainbillid", blue.getPkValue(),
            "settlerelation", "recsettle", "totalsettleamt", amt(40));
        addRow(imp, "entry", "e_billentity", "cas_recbill", "billid", rec.getPkValue(), "settleamt", amt(40));
        SaveServiceHelper.save(new DynamicObject[] {imp});
        assertOk(run("settle", "ar_settleimport", reload(imp)));

        assertOk(run("unaudit", "ar_finarbill", reload(reversal)));

        assertAmt("60", reload(blue).getBigDecimal("unsettleamount"));
        assertEquals("recsettle", query("ar_settlerecord", "settlerelation").get(0).getString("settlerelation"));
        assertEquals(1, query("ar_settlerecord", "id").size());
        assertAmt("0", row(reload(rec), "entry").getBigDecimal("e_unsettledamt"));
    }

    @Test
    public void reversalOfAReceivableFromAnInvoiceApplicationCannotBeUnaudited() {
        final DynamicObject src = saved("ar_finarbill", "billno", "SRC", "org", org, "sourcebilltype", "sim_original_bill");
        final DynamicObject reversal = saved("ar_finarbill", "billno", "RED", "org", org, "billstatus", "C", "iswrittenoff", true,
            "sourcebilltype", "ar_finarbill", "sourcebillid", src.getPkValue());
        assertEquals(Collections.singletonList("发票作废或红冲发起的财务应收单冲销，不允许反冲销。"),
            messages(run("unaudit", "ar_finarbill", reversal)));
    }

    @Test
    public void partlyVerifiedBillIsUnauditedAndOnlyItsVerifyRowsGo() {
        final DynamicObject bill = audited(fin(customer, "100"));
        bill.set("verifystatus", "partverify");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // one sales-out record verifies this bill and another one
        final DynamicObject record = newObj("ar_verifyrecord", "billtype", "im_saloutbill", "billid", 1L);
        addRow(record, "entry", "e_billtype", "ar_finarbill", "e_billid", bill.getPkValue(), "e_verifyamt", amt(50));
        addRow(record, "entry", "e_billtype", "ar_finarbill", "e_billid", 99L, "e_verifyamt", amt(30));
        SaveServiceHelper.save(new DynamicObject[] {record});
        assertOk(run("unaudit", "ar_finarbill", reload(bill)));
        assertEquals(99L, row(reload(record), "entry").getLong("e_billid"));
        assertEquals(1, reload(record).getDynamicObjectCollection("entry").size());
    }

    @Test
    public void unauditIsRefusedForUnauditedSettledByHandOrPushedOnBills() {
        final DynamicObject submitted = submitted(fin(customer, "100"));
        assertEquals(Collections.singletonList("只有已审核的财务应收单才能反审核。"), messages(run("unaudit", "ar_finarbill", submitted)));

        final DynamicObject manual = audited(fin(customer, "100"));
        saved("ar_settlerecord", "billentity", "ar_finarbill", "mainbillid", manual.getPkValue(), "settletype", "manual",
            "settlerelation", "recsettle", "billstatus", "C");
        assertEquals(Collections.singletonList("财务应收单存在手工结算记录，请先取消结算。"), messages(run("unaudit", "ar_finarbill", manual)));

        final DynamicObject pushedOn = audited(fin(customer, "100"));
        final DynamicObject rec = receipt("100", "");
        BFTrackerServiceHelper.addLink("ar_finarbill", (Long) pushedOn.getPkValue(), 0L, "cas_recbill", (Long) rec.getPkValue(), 0L);
        assertEquals(Collections.singletonList("已生成下游单据，无法进行反审核操作。"), messages(run("unaudit", "ar_finarbill", pushedOn)));
        // a cash sale's receipt made automatically (ar_011) and still saved only is deleted with the unaudit
        param("ar_011", true);
        pushedOn.set("paymode", "CASH");
        SaveServiceHelper.save(new DynamicObject[] {pushedOn});
        rec.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {rec});
        assertOk(run("unaudit", "ar_finarbill", reload(pushedOn)));
        assertNull(reload(rec));
    }
}
