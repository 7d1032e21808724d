// Replacement for the shared AR/AP library's pre-receipt (preentry) row helper.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class ArApRecOrPayBillHelper {

    /** Drops preentry rows that name no receipt/pre-receipt bill (y_billid unset). */
    public static void removeEmptyPreEntry(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            rows.removeIf(row -> row.getLong("y_billid") == 0L);
        }
    }

    /** Orders preentry rows by their date y_date. */
    public static void sortPreEntryByDate(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            ArApHelper.sortRows(bill.getDynamicObjectCollection("preentry"), "y_date");
        }
    }
}
