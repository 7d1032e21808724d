// Replacement for the shared AR/AP library's date utilities.
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /** The date n days earlier (time of day kept). */
    public static Date getLastDay(final Date date, final int days) {
        return getNextDay(date, -days);
    }

    /** The date n days later (time of day kept). */
    public static Date getNextDay(final Date date, final int days) {
        if (date == null) {
            return null;
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The day of the date at 00:00:00.000, or at 23:59:59.999 when endOfDay. */
    public static Date getDataFormat(final Date date, final boolean endOfDay) {
        if (date == null) {
            return null;
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        c.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        c.set(Calendar.SECOND, endOfDay ? 59 : 0);
        c.set(Calendar.MILLISECOND, endOfDay ? 999 : 0);
        return c.getTime();
    }

    /** Compares the days of two dates (time of day ignored); null is the earliest. */
    public static int compareTo(final Date d1, final Date d2) {
        if (d1 == null || d2 == null) {
            return d1 == d2 ? 0 : (d1 == null ? -1 : 1);
        }
        return getDataFormat(d1, false).compareTo(getDataFormat(d2, false));
    }
}
