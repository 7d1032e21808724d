/*
 * Exercises the accrual operation on ar_baddebtaccrue records. The fixture has one org, one
 * customer, monthly periods 5 to 8, an exchange-rate table and an ar_init whose current period is
 * 7. Each test saves plans that use the three-band aging table, receivable bills and accrual
 * records, runs the operation, and then checks the prepare bills loaded by period, the record's
 * accrualstatus and the record opened for the next period. setUp runs before every test, so each
 * test starts from the same org, periods and init. The static day, period and assertMessage
 * helpers are also imported by the cancel tests.
 */
package kd.fi.ar.opplugin.baddebtnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class BadDebtAccrualOpTest extends OpTestSupport {

    /**
     * Aging bands as JSON: ages from 0 to 30 days accrue 5%, 30 to 90 days accrue 20%, and 90 days
     * or more accrue 50%. For example, a balance of 1000 aged 60 days falls in the middle band and
     * accrues 200.
     */
    private static final String RATES = "[{\"startdays\":0,\"enddays\":30,\"section\":\"0-30\",\"accrualrate\":5},"
            + "{\"startdays\":30,\"enddays\":90,\"section\":\"30-90\",\"accrualrate\":20},"
            + "{\"startdays\":90,\"daymore\":true,\"section\":\"90+\",\"accrualrate\":50}]";

    private DynamicObject org;
    private DynamicObject cust;
    /**
     * p6 and p7 are the periods the records accrue in. Tests change and re-save init to move its
     * current date or to clear its current period.
     */
    private DynamicObject p6;
    private DynamicObject p7;
    private DynamicObject init;
    private DynamicObject table;

    /**
     * clear() drops the time of day and the milliseconds, so two calls with the same arguments
     * give equal dates. month is 1-based and is turned into Calendar's 0-based month.
     */
    static Date day(final int month, final int day) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day);
        return c.getTime();
    }

    /**
     * The end date is found by adding one month to the first day and stepping back one day, so
     * month 6 gives day 30 and month 7 gives day 31. The "0" prefix gives a two-digit number only
     * for months 1 to 9.
     */
    static DynamicObject period(final int month) {
        final Calendar c = Calendar.getInstance();
        c.setTime(day(month, 1));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return saved("bd_period", "number", "2024-0" + month, "name", "2024-0" + month, "begindate", day(month, 1),
                "enddate", c.getTime());
    }

    /**
     * Period 5 is the init's start period and period 7 its current one. The init's current date is
     * what the closing check compares a period's end date against.
     */
    @Before
    public void setUp() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        cust = saved("bd_customer", "number", "C1", "name", "Cust1");
        final DynamicObject p5 = period(5);
        p6 = period(6);
        p7 = period(7);
        period(8);
        table = saved("bd_exratetable", "number", "T1");
        init = saved("ar_init", "org", org, "startperiod", p5, "curperiod", p7, "currentdate", day(7, 1));
    }

    /**
     * Saves a non-opening record (isperiod false) for the fixture org. prePeriod may be null. In
     * these tests status "0" means not accrued and "1" means accrued.
     */
    private DynamicObject record(final DynamicObject period, final DynamicObject prePeriod, final String status) {
        return saved("ar_baddebtaccrue", "org", org, "period", period, "preperiod", prePeriod, "accrualstatus", status,
                "isperiod", Boolean.FALSE, "exratetable", table);
    }

    /**
     * Saves an enabled plan (status C, enable 1) with one rule row: an empty offset, the RATES
     * bands, aging from bizdate, ar_finarbill as the accrued entity and the given filter JSON. The
     * number is "P" plus the frequency, so two plans with the same frequency share a number.
     */
    private DynamicObject plan(final String frequency, final String condition) {
        final DynamicObject plan = newObj("ar_baddebtaccrualplan", "number", "P" + frequency, "status", "C", "enable", "1",
                "createorg", org, "accrualfrequency", frequency);
        addRow(plan, "ruleentry", "c_offset", "", "c_accrualrate_tag", RATES, "c_agingstartdate", "bizdate",
                "c_accrualentityobj", saved("ar_accrualentityobj", "entityobject", "ar_finarbill"),
                "c_condition_tag", condition);
        return saved(plan);
    }

    /**
     * Returns the same instance after saving, so callers can keep setting fields on it and save it
     * again, as the plan and init changes do.
     */
    private static DynamicObject saved(final DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Saves a receivable bill with billstatus C for the fixture org. Its unsettleamount is the
     * balance that is aged and multiplied by a band rate.
     */
    private void finBill(final DynamicObject customer, final Date bizdate, final String amt) {
        saved("ar_finarbill", "org", org, "billstatus", "C", "bizdate", bizdate, "asstacttype", "bd_customer",
                "asstact", customer, "unsettleamount", new BigDecimal(amt));
    }

    /**
     * Selects by the period's primary key and reads only the fields the assertions use.
     */
    private static DynamicObject[] prepareBills(final DynamicObject period) {
        return BusinessDataServiceHelper.load("ar_baddebtpreparebill", "id,shouldamt,preaccrualamt,accrualamt,asstact",
                new QFilter[] {new QFilter("period", "=", period.getPkValue())});
    }

    @Test
    public void accrualAgesBalancesWritesPrepareBillMarksAccruedAndOpensNextPeriod() {
        final DynamicObject other = saved("bd_customer", "number", "C2", "name", "Cust2");
        // The filter keeps only bills whose asstact is cust's primary key.
        plan("month", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"asstact\",\"compareType\":\"=\",\"value\":"
                + cust.getPkValue() + "}]}}");
        finBill(cust, day(5, 1), "1000");   // 60 days at 06-30: 30-90, 20% -> 200
        finBill(cust, day(6, 20), "400");   // 10 days: 0-30, 5% -> 20
        finBill(cust, day(7, 5), "900");    // after the period end: not aged
        finBill(other, day(5, 1), "700");   // outside the plan's condition
        // A record for period 6 with no previous period; its end-of-period aging gives the numbers
        // in the comments above.
        final DynamicObject rec = record(p6, null, "0");

        final OperationResult result = run("accrual", "ar_baddebtaccrue", reload(rec));
        assertTrue(messages(result).toString(), result.isSuccess());
        final DynamicObject[] bills = prepareBills(p6);
        // One prepare bill sums the customer's aged bills: 200 + 20 = 220. shouldamt and
        // accrualamt are equal because nothing was accrued before.
        assertEquals(1, bills.length);
        assertAmt(220, bills[0].getBigDecimal("shouldamt"));
        assertAmt(220, bills[0].getBigDecimal("accrualamt"));
        // A successful run marks the record accrued and saves a record for period 7 that points
        // back to period 6, is not yet accrued and has listperiod equal to period 7's number.
        assertEquals("1", reload(rec).getString("accrualstatus"));
        final DynamicObject[] next = BusinessDataServiceHelper.load("ar_baddebtaccrue", "id,preperiod,accrualstatus,listperiod",
                new QFilter[] {new QFilter("period", "=", p7.getPkValue())});
        assertEquals(1, next.length);
        assertEquals(p6.getPkValue(), next[0].getDynamicObject("preperiod").getPkValue());
        assertEquals("0", next[0].getString("accrualstatus"));
        assertEquals("2024-07", next[0].getString("listperiod"));

        // The next period deducts what the previous one accrued (and needs its own close).
        init.set("currentdate", day(8, 1));
        saved(init);
        // The second run uses the record the first run created, so the chain from one period to
        // the next is what is tested.
        final OperationResult second = run("accrual", "ar_baddebtaccrue", reload(next[0]));
        assertTrue(messages(second).toString(), second.isSuccess());
        final DynamicObject[] julyBills = prepareBills(p7);
        assertEquals(1, julyBills.length);
        // 07-31: 1000 at 91 days (50%) + 400 at 41 days (20%) + 900 at 26 days (5%) = 500 + 80 + 45
        assertAmt(625, julyBills[0].getBigDecimal("shouldamt"));
        // accrualamt is shouldamt minus preaccrualamt: 625 - 220 = 405.
        assertAmt(220, julyBills[0].getBigDecimal("preaccrualamt"));
        assertAmt(405, julyBills[0].getBigDecimal("accrualamt"));
    }

    @Test
    public void openingAccrualAgesAtTheDayBeforeTheStartPeriodAndOpensNoNextRecord() {
        // "{}" puts no condition on the plan, so the opening bill is picked up.
        plan("month", "{}");
        saved("ar_finarbill", "org", org, "isperiod", Boolean.TRUE, "bizdate", day(3, 1), "asstacttype", "bd_customer",
                "asstact", cust, "unsettleamount", new BigDecimal("1000"));   // 60 days at 04-30: 20%
        // An opening record: isperiod true, with no period and no previous period.
        final DynamicObject rec = saved("ar_baddebtaccrue", "org", org, "isperiod", Boolean.TRUE, "accrualstatus", "0",
                "exratetable", table);
        final OperationResult result = run("accrual", "ar_baddebtaccrue", reload(rec));
        assertTrue(messages(result).toString(), result.isSuccess());
        // The opening prepare bill is stored with period id 0.
        final DynamicObject[] bills = BusinessDataServiceHelper.load("ar_baddebtpreparebill", "id,shouldamt,isperiod",
                new QFilter[] {new QFilter("period", "=", 0L)});
        assertEquals(1, bills.length);
        assertAmt(200, bills[0].getBigDecimal("shouldamt"));
        assertEquals("1", reload(rec).getString("accrualstatus"));
        // Only the opening record exists afterwards, which shows that no next-period record was
        // opened.
        assertEquals(1, BusinessDataServiceHelper.load("ar_baddebtaccrue", "id", new QFilter[0]).length);
    }

    @Test
    public void validatorAndPlanRulesRefuseAccrual() {
        // No plan exists yet, so the first run is refused for lack of a plan.
        final DynamicObject rec = record(p6, null, "0");
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(rec)), "无可用的计提方案，请配置。");
        // A disabled plan does not count; enabled plans of different frequencies cannot run together.
        final DynamicObject disabled = plan("month", "{}");
        disabled.set("enable", "0");
        saved(disabled);
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(rec)), "无可用的计提方案，请配置。");
        // Two enabled plans with different frequencies make the run fail on frequency, and the
        // refusal leaves the record at status 0.
        plan("month", "{}");
        plan("quarter", "{}");
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(rec)), "计提频率不同");
        assertEquals("0", reload(rec).getString("accrualstatus"));

        // This accrued record for period 6 also becomes the org's latest accrued period, which the
        // two checks that follow depend on.
        final DynamicObject accrued = record(p6, null, "1");
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(accrued)), "只有未计提的数据才允许计提");
        // The org's latest accrued period is 06, so a 07 record must follow 06 ...
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(record(p7, null, "0"))), "上一期状态为已计提");
        // ... and 07 ends after the current date 07-01: not closed yet.
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(record(p7, p6, "0"))), "未关账到计提期间的结束日期");
        // Initialization not finished: no current period.
        init.set("curperiod", null);
        // With curperiod null the init counts as unfinished.
        saved(init);
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(rec)), "未结束初始化不允许计提");
    }

    @Test
    public void recordOfAnOrgWithoutPlanDoesNotStopTheOthersInTheBatch() {
        // org2 gets its own init, and the only plan is moved to org2, so org has none.
        final DynamicObject org2 = saved("bos_org", "number", "O2", "name", "Org2");
        saved("ar_init", "org", org2, "startperiod", p6, "curperiod", p7, "currentdate", day(7, 1));
        final DynamicObject plan = plan("month", "{}");
        plan.set("createorg", org2);
        saved(plan);
        final DynamicObject noPlan = record(p6, null, "0");
        final DynamicObject withPlan = record(p6, null, "0");
        withPlan.set("org", org2);
        saved(withPlan);

        // Both records go in one call. The call reports the missing-plan message, yet org2's
        // record is still accrued, so each record is judged on its own.
        assertMessage(run("accrual", "ar_baddebtaccrue", reload(noPlan), reload(withPlan)), "无可用的计提方案，请配置。");
        assertEquals("0", reload(noPlan).getString("accrualstatus"));
        assertEquals("1", reload(withPlan).getString("accrualstatus"));
    }

    /**
     * Fails unless the result is unsuccessful and the joined messages contain part; the message
     * list is the assertion text.
     */
    static void assertMessage(final OperationResult result, final String part) {
        assertFalse(result.isSuccess());
        final List<String> messages = messages(result);
        assertTrue(messages.toString(), messages.toString().contains(part));
    }
}
