/*
 * Tests the confirm operation of bad-debt confirmation bills, which creates bad-debt loss bills
 * from an audited receivable. setUp saves bill types 1101 to 1103, a CNY currency with 2 decimals,
 * and a receivable of 1000. That receivable is split into detail rows of 600 and 400 and plan rows
 * of 700 and 300. Tests set system parameter ar_003 for the organization and run confirm in head,
 * entry or planEntry mode. They then compare the loss bill's header, detail and plan amounts as
 * lists of plain strings.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class BaddebtConfirmOpTest extends OpTestSupport {

    private DynamicObject org;
    private DynamicObject fin;

    @Before
    public void setUp() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        // Fixed ids let the tests check which loss bill type each mode picks: 1101 for head, 1102
        // for planEntry, 1103 for entry.
        for (long id = 1101L; id <= 1103L; id++) {
            saved("bos_billtype", "id", id, "number", "LOSS" + id);
        }
        final DynamicObject cny = saved("bd_currency", "number", "CNY", "amtprecision", 2);
        final Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months are zero-based, so 5 is June, giving 1 June 2024.
        c.set(2024, 5, 1);
        fin = newObj("ar_finarbill", "org", org, "billno", "AR-001", "billstatus", "C", "recamount", new BigDecimal("1000"),
                "basecurrency", cny, "currency", cny, "exratedate", c.getTime(),
                "billtype", saved("bos_billtype", "number", "FIN"));
        addRow(fin, "entry", "e_recamount", new BigDecimal("600"), "e_unlockamt", new BigDecimal("600"));
        addRow(fin, "entry", "e_recamount", new BigDecimal("400"), "e_unlockamt", new BigDecimal("400"));
        addRow(fin, "planentity", "unplanlockamt", new BigDecimal("700"));
        addRow(fin, "planentity", "unplanlockamt", new BigDecimal("300"));
        SaveServiceHelper.save(new DynamicObject[] {fin});
    }

    private void settleParam(final int value) {
        // ar_003 chooses how head mode splits, as the tests show: 1 fills rows greedily in order,
        // 2 splits by each row's share.
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), Collections.<String, Object>singletonMap("ar_003", value));
    }

    private static Date june30() {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, 5, 30);
        return c.getTime();
    }

    private static DynamicObject confirm(final String mode) {
        return newObj("ar_baddebtconfirm", "mode", mode, "bizdate", june30(), "exchangerate", new BigDecimal("7"),
                "quotation", "0");
    }

    /** A confirm row of the source bill; srcKey/srcEntry name the source row it confirms (row modes). */
    private void confirmRow(final DynamicObject confirm, final String amt, final String srcKey, final String srcEntry,
            final int index) {
        // Local amount is the amount times 7, matching the confirm header's exchange rate; the
        // cause is bankrupt and the remark is r- plus the amount.
        final DynamicObject row = addRow(confirm, "entryentity", "g_sourcebillid", fin.getPkValue(), "e_baddebtamt",
                new BigDecimal(amt), "e_baddebtlocamt", new BigDecimal(amt).multiply(new BigDecimal("7")),
                "e_baddebtcause", "bankrupt", "e_remark", "r-" + amt);
        // Head mode passes null and links no source row; the row modes store the id of the source
        // row at index in srcEntry.
        if (srcKey != null) {
            row.set(srcKey, fin.getDynamicObjectCollection(srcEntry).get(index).getLong("id"));
        }
    }

    /** The single loss bill, after checking that the confirm succeeded. */
    private static DynamicObject confirmed(final DynamicObject confirm) {
        final OperationResult result = run("confirm", "ar_baddebtconfirm", confirm);
        assertTrue(messages(result).toString(), result.isSuccess());
        // Expects exactly one loss bill and then deletes every loss bill, so a later confirm in
        // the same test is counted on its own.
        final DynamicObject[] bills = BusinessDataServiceHelper.load("ar_baddebtlossbill", null, new QFilter[0]);
        assertEquals(1, bills.length);
        DeleteServiceHelper.delete("ar_baddebtlossbill", new QFilter[0]);
        return bills[0];
    }

    /** Header amounts, or the amounts of each row of an entry. */
    private static String amts(final DynamicObject bill, final String entry, final String... fields) {
        final List<String> list = new ArrayList<>();
        for (final String field : fields) {
            if (entry == null) {
                // stripTrailingZeros and toPlainString make 800.00 print as 800, so the
                // comparisons ignore scale.
                list.add(bill.getBigDecimal(field).stripTrailingZeros().toPlainString());
            } else {
                for (final DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    list.add(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
                }
            }
        }
        return list.toString();
    }

    @Test
    public void headModeSplitsTheLossGreedilyOverDetailAndPlanRows() {
        settleParam(1);
        final DynamicObject confirm = confirm("head");
        confirmRow(confirm, "800", null, null, 0);
        final DynamicObject loss = confirmed(confirm);
        assertEquals(1101L, loss.getLong("billtype.id"));
        assertEquals("unsettle", loss.getString("settlestatus"));
        assertEquals(fin.getLong("id"), loss.getLong("sourcebillid"));
        assertEquals(june30(), loss.getDate("bizdate"));
        assertEquals("bankrupt|r-800", loss.getString("baddebtcause") + "|" + loss.getString("remark"));
        // 800 at rate 7 gives 5600 local, and the whole loss is still unsettled.
        assertEquals("[800, 5600, 800]", amts(loss, null, "baddebtamt", "baddebtlocamt", "unsettleamt"));
        // The greedy fill of 800 takes all 600 of the first detail row and 200 of the second. The
        // local amounts 4200 and 1400 are these times 7, and the unlock and unsettle amounts equal
        // the loss per row.
        assertEquals("[600, 200, 4200, 1400, 600, 200, 600, 200]",
                amts(loss, "entry", "e_baddebtamt", "e_baddebtlocamt", "e_unlockamt", "e_unsettleamt"));
        // Plan rows fill the same way, with 700 from the first row and the remaining 100 from the
        // second.
        assertEquals("[700, 100, 700, 100]", amts(loss, "planentry", "p_baddebtamt", "p_unlockamt"));
    }

    @Test
    public void eachConfirmBillOfABatchGetsItsLossBill() {
        settleParam(1);
        final DynamicObject first = confirm("head");
        confirmRow(first, "100", null, null, 0);
        final DynamicObject second = confirm("head");
        confirmRow(second, "200", null, null, 0);
        final OperationResult result = run("confirm", "ar_baddebtconfirm", first, second);
        assertTrue(messages(result).toString(), result.isSuccess());
        final List<String> amounts = new ArrayList<>();
        for (final DynamicObject loss : BusinessDataServiceHelper.load("ar_baddebtlossbill", null, new QFilter[0])) {
            amounts.add(amts(loss, null, "baddebtamt"));
        }
        Collections.sort(amounts);
        assertEquals("[[100], [200]]", amounts.toString());
    }

    @Test
    public void rowModesTakeAmountsFromTheirConfirmRowsAndSplitTheOtherSide() {
        // entry mode: detail amounts from the confirm rows; plan rows split greedily, rows left empty are dropped.
        final DynamicObject byEntry = confirm("entry");
        confirmRow(byEntry, "100", "e_srcentryid", "entry", 0);
        confirmRow(byEntry, "50", "e_srcentryid", "entry", 1);
        DynamicObject loss = confirmed(byEntry);
        assertEquals(1103L, loss.getLong("billtype.id"));
        assertEquals("[150]", amts(loss, null, "baddebtamt"));
        assertEquals("[100, 50]", amts(loss, "entry", "e_baddebtamt"));
        // The detail total of 150 fits in the first plan row of 700, so one plan row of 150
        // remains and the empty one is dropped.
        assertEquals("[150]", amts(loss, "planentry", "p_baddebtamt"));

        // planEntry mode: plan amounts from the confirm rows; detail rows split by the source row shares.
        final DynamicObject byPlan = confirm("planEntry");
        confirmRow(byPlan, "200", "p_srcplanentryid", "planentity", 0);
        confirmRow(byPlan, "100", "p_srcplanentryid", "planentity", 1);
        loss = confirmed(byPlan);
        assertEquals(1102L, loss.getLong("billtype.id"));
        assertEquals("[300]", amts(loss, null, "unsettleamt"));
        assertEquals("[200, 100]", amts(loss, "planentry", "p_baddebtamt"));
        // 300 split by the detail shares 600 and 400 out of 1000 gives 180 and 120.
        assertEquals("[180, 120]", amts(loss, "entry", "e_baddebtamt"));
    }

    @Test
    public void headModeSplitsByShareUnlessSettleParamIsOneAndUnknownModeFails() {
        settleParam(2);
        final DynamicObject confirm = confirm("head");
        confirmRow(confirm, "500", null, null, 0);
        // With parameter 2, 500 split by the 600 and 400 shares gives 300 and 200.
        assertEquals("[300, 200]", amts(confirmed(confirm), "entry", "e_baddebtamt"));

        // An empty mode matches none of the three, so confirm fails with a single message.
        final DynamicObject unknown = confirm("");
        confirmRow(unknown, "500", null, null, 0);
        final OperationResult result = run("confirm", "ar_baddebtconfirm", unknown);
        assertFalse(result.isSuccess());
        assertEquals("[坏账损失单生成失败。]", messages(result).toString());
    }
}
