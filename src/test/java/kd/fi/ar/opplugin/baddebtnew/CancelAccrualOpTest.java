/*
 * Exercises cancelaccrual on ar_baddebtaccrue records for an org whose init has current period 6
 * and periods 5 to 7. The helpers save records (opening ones when the period is null) and prepare
 * bills keyed by a raw period id, with 0 for opening, and count rows by that same key. The tests
 * check that a cancel deletes the period's prepare bills, resets the record and deletes the next
 * period's record. They also check that each org in one call is judged against its own latest
 * record, and the validator messages, each prefixed with the org name and the period number or the
 * opening label.
 */
package kd.fi.ar.opplugin.baddebtnew;

import static kd.fi.ar.opplugin.baddebtnew.BadDebtAccrualOpTest.assertMessage;
import static kd.fi.ar.opplugin.baddebtnew.BadDebtAccrualOpTest.day;
import static kd.fi.ar.opplugin.baddebtnew.BadDebtAccrualOpTest.period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.OpTestSupport;

public class CancelAccrualOpTest extends OpTestSupport {

    private DynamicObject org;
    private DynamicObject p5;
    private DynamicObject p6;
    private DynamicObject p7;

    @Before
    public void setUp() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        p5 = period(5);
        p6 = period(6);
        p7 = period(7);
        saved("ar_init", "org", org, "startperiod", p5, "curperiod", p6, "currentdate", day(7, 1));
    }

    /**
     * isperiod is true exactly when period is null, which marks an opening record.
     */
    private DynamicObject record(final DynamicObject period, final DynamicObject prePeriod, final String status) {
        return saved("ar_baddebtaccrue", "org", org, "period", period, "preperiod", prePeriod, "accrualstatus", status,
                "isperiod", period == null);
    }

    /**
     * The period is stored as its raw id, with 0 for opening, the same key count filters on.
     */
    private DynamicObject prepareBill(final DynamicObject period, final boolean voucher) {
        return saved("ar_baddebtpreparebill", "org", org, "period", period == null ? 0L : period.getPkValue(),
                "isvoucher", voucher);
    }

    /**
     * Counts the rows of entity whose period equals the period's id, or 0 when period is null.
     */
    private static int count(final String entity, final DynamicObject period) {
        return QueryServiceHelper.query(entity, "id",
                new QFilter[] {new QFilter("period", "=", period == null ? 0L : period.getPkValue())}).size();
    }

    @Test
    public void cancelDeletesPrepareBillsResetsRecordAndDropsNextPeriodRecord() {
        // Period 5 is accrued and holds a vouchered bill; cancelling period 6 must leave both
        // untouched.
        record(p5, null, "1");
        final DynamicObject june = record(p6, p5, "1");
        final DynamicObject july = record(p7, p6, "0");
        prepareBill(p5, true);
        prepareBill(p6, false);
        prepareBill(p6, false);

        // Only the period 6 prepare bills are deleted, june goes back to status 0, the
        // not-yet-accrued july record is deleted and period 5 keeps its single record.
        final OperationResult result = run("cancelaccrual", "ar_baddebtaccrue", reload(june));
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals(0, count("ar_baddebtpreparebill", p6));
        assertEquals(1, count("ar_baddebtpreparebill", p5));
        assertEquals("0", reload(june).getString("accrualstatus"));
        assertNull(reload(july));
        assertEquals(1, count("ar_baddebtaccrue", p5));
    }

    @Test
    public void eachOrgOfOneCallIsCheckedAndCancelledAgainstItsOwnLatestRecord() {
        final DynamicObject[] june = new DynamicObject[4];
        final DynamicObject[] july = new DynamicObject[4];
        // Each loop pass replaces the org field, so record() saves for the newest org (Org2 to
        // Org5). Indexes 0 and 1 have an accrued period 6 with period 7 open. Index 2 has only an
        // accrued period 7. Index 3 has both periods accrued.
        for (int i = 0; i < 4; i++) {
            org = saved("bos_org", "number", "O" + (i + 2), "name", "Org" + (i + 2));
            saved("ar_init", "org", org, "startperiod", p5, "curperiod", p6, "currentdate", day(7, 1));
            june[i] = i == 2 ? null : record(p6, p5, "1");
            july[i] = record(p7, p6, i < 2 ? "0" : "1");
        }
        // Both cancels succeed and each deletes its own org's period 7 record.
        assertTrue(run("cancelaccrual", "ar_baddebtaccrue", reload(june[0]), reload(june[1])).isSuccess());
        assertNull(reload(july[0]));
        assertNull(reload(july[1]));

        // Org4's period 7 is its latest, so its cancel passes. Org5's period 6 is followed by an
        // accrued period 7, so only Org5 is named in the message.
        final OperationResult result = run("cancelaccrual", "ar_baddebtaccrue", reload(july[2]), reload(june[3]));
        assertEquals("[组织：Org5，期间：2024-06。反计提要按期间从后往前依次取消。]", messages(result).toString());
    }

    @Test
    public void validatorRefusesClosedEarlierVoucheredUnaccruedAndOpeningRecords() {
        final DynamicObject opening = record(null, null, "1");
        final DynamicObject may = record(p5, null, "1");
        final DynamicObject june = record(p6, p5, "1");
        // 05 is before the current period 06 and not the latest accrued one: both reasons, after the prefix.
        final OperationResult earlier = run("cancelaccrual", "ar_baddebtaccrue", reload(may));
        assertEquals("[组织：Org1，期间：2024-05。已结账期间下的坏账准备单不可取消。反计提要按期间从后往前依次取消。]",
                messages(earlier).toString());
        // The opening record cannot be cancelled while periods 5 and 6 are accrued.
        assertMessage(run("cancelaccrual", "ar_baddebtaccrue", reload(opening)),
                "组织：Org1，期间：期初。存在其他期间已计提记录时，不能取消期初计提。");
        // A vouchered prepare bill in period 6 blocks cancelling period 6.
        prepareBill(p6, true);
        assertMessage(run("cancelaccrual", "ar_baddebtaccrue", reload(june)), "存在已生成凭证的坏账准备单，请删除后重试。");
        // A record that is not accrued gets only that reason (its voucher reason is dropped).
        prepareBill(p7, true);
        final OperationResult unaccrued = run("cancelaccrual", "ar_baddebtaccrue", reload(record(p7, p6, "0")));
        assertFalse(unaccrued.isSuccess());
        assertEquals("[组织：Org1，期间：2024-07。只有已计提的数据才允许反计提。]", messages(unaccrued).toString());
    }
}
