// Replacement for the shared AR/AP library's form service helper.
package kd.fi.arapcommon.form;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormServiceHelper {

    /** Unit fields of a material that name a unit it may be measured in. */
    private static final String[] UNIT_FIELDS = {"baseunit", "salesunit", "stockunit", "purchaseunit"};

    /**
     * Fills unitIds with material id to the ids of its usable units (the units its stored
     * bd_material record names) for every material of the rows not yet in the map.
     */
    public static void checkMeasureUnitRange(final DynamicObjectCollection rows, final String materialKey,
            final Map<Long, Set<Long>> unitIds) {
        for (final DynamicObject row : rows) {
            final DynamicObject material = row.getDynamicObject(materialKey);
            if (material == null || unitIds.containsKey(material.getLong("id"))) {
                continue;
            }
            final Set<Long> units = new HashSet<>();
            final DynamicObject stored = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
            for (final String field : UNIT_FIELDS) {
                final long unitId = (stored == null ? material : stored).getLong(field);
                if (unitId != 0L) {
                    units.add(unitId);
                }
            }
            unitIds.put(material.getLong("id"), units);
        }
    }
}
