// Replacement for the shared AR/AP library's book date helper.
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;

/**
 * The book date is the business date, moved up to the first day of the org's current period when
 * the business date lies in an already closed period. Opening bills (isperiod) book on their
 * business date; imported bills keep a book date they bring.
 */
public final class BookDateHelper {

    /** Works out bookdate on every bill (submit, audit). */
    public static void setBookDate(final DynamicObject[] bills, final boolean isAr) {
        final Map<Long, Date> periodBegins = new HashMap<>();
        for (final DynamicObject bill : bills) {
            bill.set("bookdate", bookDate(bill, isAr, periodBegins));
        }
    }

    /** At save: fills bookdate on the bills that have none yet. */
    public static void billSavesetBookDate(final DynamicObject[] bills, final boolean isAr) {
        final Map<Long, Date> periodBegins = new HashMap<>();
        for (final DynamicObject bill : bills) {
            if (bill.getDate("bookdate") == null) {
                bill.set("bookdate", bookDate(bill, isAr, periodBegins));
            }
        }
    }

    private static Date bookDate(final DynamicObject bill, final boolean isAr, final Map<Long, Date> periodBegins) {
        final Date bizDate = bill.getDate("bizdate");
        final Date given = bill.getDate("bookdate");
        if (bizDate == null || given != null && BillSrcTypeEnum.IMPORT.getValue().equals(bill.getString("billsrctype"))) {
            return given;
        }
        if (bill.getBoolean("isperiod")) {
            return bizDate;
        }
        final long orgId = bill.getLong("org");
        if (!periodBegins.containsKey(orgId)) {
            final DynamicObject period = PeriodHelper.getCurrentPeriod(orgId, isAr);
            periodBegins.put(orgId, period == null ? null : period.getDate("begindate"));
        }
        final Date begin = periodBegins.get(orgId);
        return begin != null && bizDate.before(begin) ? begin : bizDate;
    }
}
