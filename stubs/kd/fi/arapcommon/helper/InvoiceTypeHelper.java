// Replacement for the shared AR/AP library's invoice type base data helper.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public final class InvoiceTypeHelper {

    /** Invoice type base data (id, number). */
    public static final String INVOICE_TYPE = "bd_invoicetype";

    /** A new mutable map: invoice type number to the pk of its stored base data record. */
    public static Map<String, Long> getInvoiceTypePKMap() {
        final Map<String, Long> map = new HashMap<>();
        for (final DynamicObject row : QueryServiceHelper.query(INVOICE_TYPE, "id,number", null)) {
            map.put(row.getString("number"), row.getLong("id"));
        }
        return map;
    }
}
