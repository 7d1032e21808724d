// Replacement for the shared AR/AP library's data entity helper.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectHelper {

    /** The "id" of each object, in order. */
    public static List<Long> getLongIds(final Collection<DynamicObject> objs) {
        final List<Long> ids = new ArrayList<>(objs.size());
        for (final DynamicObject obj : objs) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }
}
