/*
 * Runs the unaudit operation on ar_busbill. setUp gives org O1 a finished AR init whose
 * currentdate is 2024-06-15, so bills dated 2024-06-20 are not before that close date. One test
 * expects that unauditing a red adjusting bill gives back the unwritten-off quantity and amounts
 * of the source row it reduced. The other expects only the bill linked to a finance receivable to
 * be refused, while a journal link or an opening bill of an org still in init does not block
 * unaudit.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class ArBusBillUnauditOpTest extends OpTestSupport {

    private DynamicObject org;

    @Before
    public void setUp() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        final DynamicObject june = saved("bd_period", "begindate", Date.valueOf("2024-06-01"), "enddate", Date.valueOf("2024-06-30"));
        saved("ar_init", "org", org, "curperiod", june, "isfinishinit", true, "currentdate", Date.valueOf("2024-06-15"));
    }

    /**
     * Builds an audited bill (status C) without saving it; bizdate and bookdate both take the
     * given date, and extra header fields come as name and value pairs.
     */
    private DynamicObject audited(final DynamicObject org, final String billNo, final String bookDate, final Object... fields) {
        final DynamicObject bill = newObj("ar_busbill", "org", org, "billno", billNo, "billstatus", "C",
                "bizdate", Date.valueOf(bookDate), "bookdate", Date.valueOf(bookDate));
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        return bill;
    }

    private static DynamicObject store(final DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    public void unauditOfWriteOffBillGivesTheSourceRowsBack() {
        // The source has 10 units for 1130, of which 8 units and 904 are still unwritten-off, so 2
        // units and 226 were written off earlier.
        final DynamicObject source = audited(org, "S1", "2024-06-20", "unwoffamt", new BigDecimal("904"));
        final DynamicObject srcRow = addRow(source, "entry", "e_quantity", BigDecimal.TEN, "e_recamount", new BigDecimal("1130"),
                "e_unwoffqty", new BigDecimal("8"), "e_unwoffamt", new BigDecimal("904"), "e_unwofflocamt", new BigDecimal("904"));
        store(source);
        // A red adjusting bill for -2 units and -226 that points at the source row through
        // e_srcbillid and e_srcentryid.
        final DynamicObject red = audited(org, "R1", "2024-06-20", "sourcebilltype", "ar_busbill",
                "sourcebillid", source.getPkValue(), "isadjust", true);
        addRow(red, "entry", "e_srcbillid", source.getPkValue(), "e_srcentryid", srcRow.getPkValue(),
                "e_quantity", new BigDecimal("-2"), "e_recamount", new BigDecimal("-226"), "e_reclocalamt", new BigDecimal("-226"));
        store(red);

        final OperationResult result = run("unaudit", "ar_busbill", reload(red));
        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObject r = reload(red);
        assertTrue(r.getBoolean("hadwrittenoff"));
        final DynamicObject s = reload(source);
        // After unaudit the 2 units and 226 come back: 8 + 2 = 10 and 904 + 226 = 1130.
        assertAmt(1130, s.getBigDecimal("unwoffamt"));
        final DynamicObject row = s.getDynamicObjectCollection("entry").get(0);
        assertAmt(10, row.getBigDecimal("e_unwoffqty"));
        assertAmt(1130, row.getBigDecimal("e_unwofflocamt"));
    }

    @Test
    public void unauditRefusesBillsWithDownstreamBillsOtherThanJournals() {
        // B1 is linked downstream to a finance receivable through a tracker link from entry id 0
        // to entry id 0.
        final DynamicObject pushed = store(audited(org, "B1", "2024-06-20"));
        final DynamicObject fin = store(newObj("ar_finarbill", "org", org, "billno", "F1"));
        BFTrackerServiceHelper.addLink("ar_busbill", (Long) pushed.getPkValue(), 0L, "ar_finarbill", (Long) fin.getPkValue(), 0L);
        // B2's only downstream bill is a journal, which is not expected to block unaudit.
        final DynamicObject journaled = store(audited(org, "B2", "2024-06-20"));
        final DynamicObject journal = store(newObj("ar_journal", "org", org));
        BFTrackerServiceHelper.addLink("ar_busbill", (Long) journaled.getPkValue(), 0L, "ar_journal", (Long) journal.getPkValue(), 0L);
        // an opening bill of an org still in init is in neither a closed period nor a closed account
        final DynamicObject org2 = saved("bos_org", "number", "O2");
        // O2's init is not finished, so its currentdate is no cut-off for B5 even though
        // 2024-05-10 is earlier.
        saved("ar_init", "org", org2, "isfinishinit", false, "currentdate", Date.valueOf("2024-06-01"));
        final DynamicObject opening = store(audited(org2, "B5", "2024-05-10", "isperiod", true));

        final OperationResult result = run("unaudit", "ar_busbill", reload(pushed), reload(journaled), reload(opening));
        // Only B1 produces the refusal; the other two succeed and end in billstatus A.
        assertEquals("[已存在下游单据，不能反审核。]", messages(result).toString());
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("A", reload(journaled).getString("billstatus"));
        assertEquals("A", reload(opening).getString("billstatus"));
    }
}
