// Replacement for the shared AR/AP library's unit-test base data provider.
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * The base data the unit tests run on: built in the store on first use (two test orgs, CNY and USD,
 * two customers, a policy type, an exchange-rate table and twelve monthly periods from the current
 * month), then found by number.
 */
public final class BaseDataTestProvider {

    private static final String ORG2 = "UNITTESTORG-0004";
    private static final String ORG3 = "UNITTESTORG-0005";
    private static final String CUSTOMER = "UNITTEST-CUSTOMER-0001";
    private static final String POLICY_TYPE = "UNITTEST-POLICYTYPE";
    private static final String EXRATE_TABLE = "UNITTEST-EXRATETABLE";
    private static final String PERIOD_TYPE = "UNITTEST-PERIODTYPE";

    public static DynamicObject getUnInitOrg2() {
        return find("bos_org", ORG2);
    }

    public static DynamicObject getUnInitOrg3() {
        return find("bos_org", ORG3);
    }

    /** The period of the current month. */
    public static DynamicObject getPeriod() {
        return find("bd_period", new SimpleDateFormat("yyyyMM").format(new Date()));
    }

    public static DynamicObject getPolicyType() {
        return find("ar_policytype", POLICY_TYPE);
    }

    public static DynamicObject getCurrencyCNY() {
        return find("bd_currency", "CNY");
    }

    public static DynamicObject getCurrencyUSD() {
        return find("bd_currency", "USD");
    }

    public static DynamicObject getExtrateTable() {
        return find("bd_exratetable", EXRATE_TABLE);
    }

    public static DynamicObject getCustomer() {
        return find("bd_customer", CUSTOMER);
    }

    /** A new bill of the org for the base customer in CNY, dated today, status A (not saved). */
    static DynamicObject newBill(final String entity, final String billNo, final DynamicObject org) {
        final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        bill.set("org", org);
        bill.set("bizdate", DateUtils.getDataFormat(new Date(), false));
        bill.set("asstacttype", "bd_customer");
        bill.set("asstact", getCustomer());
        bill.set("currency", getCurrencyCNY());
        bill.set("basecurrency", getCurrencyCNY());
        bill.set("exratetable", getExtrateTable());
        bill.set("exchangerate", BigDecimal.ONE);
        return bill;
    }

    private static DynamicObject find(final String entity, final String number) {
        ensure();
        final DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, null,
                new QFilter[] {new QFilter("number", "=", number)});
        if (found == null) {
            throw new KDBizException("base data " + entity + " " + number + " not found");
        }
        return found;
    }

    private static synchronized void ensure() {
        if (QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("number", "=", ORG2)})) {
            return;
        }
        save("bos_org", ORG2, "单元测试专用组织-初始化专用1");
        save("bos_org", ORG3, "单元测试专用组织-初始化专用2");
        save("bd_currency", "CNY", "人民币");
        save("bd_currency", "USD", "美元");
        save("bd_customer", CUSTOMER, "单元测试客户1");
        save("bd_customer", "UNITTEST-CUSTOMER-0002", "单元测试客户2");
        save("ar_policytype", POLICY_TYPE, "单元测试政策类型");
        save("bd_exratetable", EXRATE_TABLE, "单元测试汇率表");
        final DynamicObject periodType = save("bd_periodtype", PERIOD_TYPE, "单元测试期间类型");
        final Calendar month = Calendar.getInstance();
        month.setTime(DateUtils.getDataFormat(new Date(), false));
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            final Date begin = month.getTime();
            month.add(Calendar.MONTH, 1);
            final String number = new SimpleDateFormat("yyyyMM").format(begin);
            save("bd_period", number, number, "periodtype", periodType, "begindate", begin,
                    "enddate", DateUtils.getLastDay(month.getTime(), 1));
        }
    }

    private static DynamicObject save(final String entity, final String number, final String name,
            final Object... fields) {
        final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
