// Replacement for the shared AR/AP library's accounting period helper.
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Works on the stored bd_period records (id, periodtype, begindate, enddate). */
public final class PeriodHelper {

    public static final String PERIOD = "bd_period";

    /** The period of the same period type that starts next after the given one, or null. */
    public static DynamicObject getNextPeriod(final Long periodId) {
        final DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        final QFilter filter = new QFilter("begindate", ">", period.getDate("begindate"));
        if (period.getLong("periodtype") != 0L) {
            filter.and(new QFilter("periodtype", "=", period.getLong("periodtype")));
        }
        final DynamicObject[] later = BusinessDataServiceHelper.load(PERIOD, null, new QFilter[] {filter}, "begindate");
        return later.length == 0 ? null : later[0];
    }

    /** The org's current (open) period: curperiod of its ar_init (or ap_init) record, or null. */
    public static DynamicObject getCurrentPeriod(final long orgId, final boolean isAr) {
        final DynamicObject init = BusinessDataServiceHelper.loadSingle(isAr ? "ar_init" : "ap_init", null,
                new QFilter[] {new QFilter("org", "=", orgId)});
        final Object period = init == null ? null : init.get("curperiod");
        return period == null ? null : BusinessDataServiceHelper.loadSingle(
                period instanceof DynamicObject ? ((DynamicObject) period).getPkValue() : period, PERIOD);
    }

    /** Whether period p1 starts before period p2. */
    public static Boolean before(final DynamicObject p1, final DynamicObject p2) {
        return begin(p1).before(begin(p2));
    }

    /** Whether period p1 starts on or after period p2. */
    public static boolean afterEquals(final DynamicObject p1, final DynamicObject p2) {
        return !begin(p1).before(begin(p2));
    }

    private static Date begin(final DynamicObject period) {
        Date d = period.getDate("begindate");
        if (d == null) {
            final DynamicObject stored = BusinessDataServiceHelper.loadSingle(period.getPkValue(), PERIOD);
            d = stored == null ? null : stored.getDate("begindate");
        }
        return d == null ? new Date(0L) : d;
    }
}
