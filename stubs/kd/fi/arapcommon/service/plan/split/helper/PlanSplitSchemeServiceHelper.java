// Replacement for the shared AR/AP library's plan split schemes.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;

/**
 * A scheme (ar_plansplitscheme / ap_plansplitscheme) holds "dimensions", the detail field keys it splits by,
 * comma-separated (e.g. "e_material,e_corebillno"); "isdefault" marks the scheme used when a bill names none.
 */
public final class PlanSplitSchemeServiceHelper {

    public static String schemeEntity(final String billEntity) {
        return billEntity.startsWith("ap_") ? "ap_plansplitscheme" : "ar_plansplitscheme";
    }

    public static DynamicObject[] getSchemesBySchemeIds(final String billEntity, final List<Long> schemeIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(schemeEntity(billEntity), "id,number,name,dimensions,isdefault",
            new QFilter[] {new QFilter("id", "in", schemeIds)});
    }

    /** The default scheme of the bill entity, or null. */
    public static DynamicObject getDefaultScheme(final String billEntity) {
        final DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeEntity(billEntity),
            "id,number,name,dimensions,isdefault", new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)}, "id");
        return schemes.length == 0 ? null : schemes[0];
    }

    public static List<String> getDimensions(final DynamicObject scheme) {
        final List<String> dims = new ArrayList<>();
        if (scheme != null) {
            for (final String key : scheme.getString("dimensions").split(",")) {
                if (!key.trim().isEmpty()) {
                    dims.add(key.trim());
                }
            }
        }
        return dims;
    }

    /** The bill fields the split reads and writes. */
    public static Collection<String> getNeedProperties(final boolean isAr) {
        final Set<String> props = new LinkedHashSet<>();
        final String detail = isAr ? "entry." : "detailentry.";
        for (final String key : new String[] {"splitscheme", "duedate", "bizdate", "settlementtype", "currency",
            detail + "e_splitdimensionid", detail + (isAr ? "e_recamount" : "e_pricetaxtotal"),
            detail + (isAr ? "e_reclocalamt" : "e_pricetaxtotalbase"), "planentity.planduedate", "planentity.planpricetax",
            "planentity.planpricetaxloc", "planentity.plansettletype", "planentity.p_splitdimensionid",
            "planentity." + (isAr ? "p_recrate" : "p_payrate"), "planentity.unplanlockamt", "planentity.unplansettleamt",
            "planentity.unplansettlelocamt"}) {
            props.add(key);
        }
        for (final DimensionMapping m : PlanSplitMappingServiceHelper.getDimensionMappings(isAr)) {
            props.add(detail + m.getDetailEntryKey());
            props.add("planentity." + m.getPlanEntryKey());
        }
        return props;
    }
}
