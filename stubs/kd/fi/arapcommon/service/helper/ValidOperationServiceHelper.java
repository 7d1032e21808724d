// Replacement for the shared AR/AP library's valid / invalid operation helper.
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A bill is invalid while its isinvalid flag is set (a written-off source bill). */
public final class ValidOperationServiceHelper {

    public static void invalid(final String entity, final Object[] pks) {
        mark(entity, pks, true);
    }

    public static void valid(final String entity, final Object[] pks) {
        mark(entity, pks, false);
    }

    private static void mark(final String entity, final Object[] pks, final boolean invalid) {
        final DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,isinvalid", new QFilter[] {new QFilter("id", "in", pks)});
        for (final DynamicObject bill : bills) {
            bill.set("isinvalid", invalid);
        }
        SaveServiceHelper.save(bills);
    }
}
