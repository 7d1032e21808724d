// Replacement for the shared AR/AP library's plan split dimension mappings.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;

public final class PlanSplitMappingServiceHelper {

    private static final String[][] MAPPINGS = {{"e_material", "planmaterial"}, {"e_expenseitem", "planexpenseitem"},
        {"e_corebillno", "plancorebillno"}, {"corebillid", "plancorebillid"}, {"e_project", "planproject"},
        {"e_contract", "plancontract"}};

    /** The detail fields a bill can be split by and the plan fields that carry them (same keys for AR and AP). */
    public static List<DimensionMapping> getDimensionMappings(final boolean isAr) {
        final List<DimensionMapping> list = new ArrayList<>(MAPPINGS.length);
        for (final String[] m : MAPPINGS) {
            list.add(new DimensionMapping(m[0], m[1]));
        }
        return list;
    }
}
