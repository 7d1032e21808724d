// Replacement for the shared AR/AP library's plan row builder.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * Rebuilds a bill's plan rows (planentity): the detail rows are grouped by the scheme's dimensions, and each
 * group is spread over the bill's payment terms, i.e. its current plan rows' due dates and shares (one term on
 * the bill's due date when it has none). Each detail row and its group's plan rows share a split dimension id
 * (0, 1, ...); plan rows carry the group's dimension values on their mapped plan fields.
 */
public final class PlanSplitAndBuilder {

    /** Splits each bill by its own scheme (splitscheme), else by the default scheme, else as one group. */
    public static void splitAndBuild(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            final DynamicObject ref = bill.getDynamicObject("splitscheme");
            final String entity = bill.getDataEntityType().getName();
            final DynamicObject scheme = ref == null ? PlanSplitSchemeServiceHelper.getDefaultScheme(entity)
                : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), PlanSplitSchemeServiceHelper.schemeEntity(entity));
            splitAndBuild(bill, scheme);
        }
    }

    /** Splits by the given scheme; a null scheme keeps all rows in one group. */
    public static void splitAndBuild(final DynamicObject bill, final DynamicObject scheme) {
        build(bill, PlanSplitSchemeServiceHelper.getDimensions(scheme));
    }

    /** Bills that name no scheme: the default scheme of their entity applies, if any. */
    public static void splitAndBuildByApi(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            splitAndBuild(bill, PlanSplitSchemeServiceHelper.getDefaultScheme(bill.getDataEntityType().getName()));
        }
    }

    private static void build(final DynamicObject bill, final List<String> dimensions) {
        final boolean ap = PlanSplitService.isAp(bill);
        final List<PlanRowData> groups = new PlanSplitService(bill, dimensions).execute();
        final DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        final List<Object[]> terms = new ArrayList<>();
        BigDecimal planTotal = BigDecimal.ZERO;
        for (final DynamicObject plan : plans) {
            planTotal = planTotal.add(plan.getBigDecimal("planpricetax"));
        }
        for (final DynamicObject plan : plans) {
            if (planTotal.signum() != 0 && plan.getBigDecimal("planpricetax").signum() != 0) {
                terms.add(new Object[] {plan.getDate("planduedate"), plan.get("plansettletype"),
                    plan.getBigDecimal("planpricetax").divide(planTotal, 10, RoundingMode.HALF_UP)});
            }
        }
        final Date dueDate = PlanSplitService.dueDate(bill);
        if (terms.isEmpty()) {
            terms.add(new Object[] {dueDate, bill.get("settlementtype"), BigDecimal.ONE});
        }
        BigDecimal billTotal = BigDecimal.ZERO;
        for (final PlanRowData group : groups) {
            billTotal = billTotal.add(group.getGroupData().getPriceTaxTotal());
        }
        final int precision = bill.getInt("currency.amtprecision") > 0 ? bill.getInt("currency.amtprecision") : 2;
        final List<DimensionMapping> mappings = PlanSplitMappingServiceHelper.getDimensionMappings(!ap);
        plans.clear();
        int dimensionId = 0;
        for (final PlanRowData group : groups) {
            for (final DynamicObject row : group.getGroupData().getRows()) {
                row.set("e_splitdimensionid", dimensionId);
            }
            BigDecimal leftAmt = group.getGroupData().getPriceTaxTotal();
            BigDecimal leftLoc = group.getGroupData().getPriceTaxTotalLocal();
            for (int i = 0; i < terms.size(); i++) {
                final Object[] term = terms.get(i);
                final boolean last = i == terms.size() - 1;
                final BigDecimal ratio = (BigDecimal) term[2];
                final BigDecimal amt = last ? leftAmt
                    : group.getGroupData().getPriceTaxTotal().multiply(ratio).setScale(precision, RoundingMode.HALF_UP);
                final BigDecimal loc = last ? leftLoc
                    : group.getGroupData().getPriceTaxTotalLocal().multiply(ratio).setScale(precision, RoundingMode.HALF_UP);
                leftAmt = leftAmt.subtract(amt);
                leftLoc = leftLoc.subtract(loc);
                final DynamicObject plan = plans.addNew();
                plan.set("seq", plans.size());
                plan.set("planduedate", term[0] != null ? term[0] : dueDate);
                plan.set("plansettletype", term[1]);
                plan.set("planpricetax", amt);
                plan.set("planpricetaxloc", loc);
                plan.set("unplanlockamt", amt);
                plan.set("unplansettleamt", amt);
                plan.set("unplansettlelocamt", loc);
                plan.set(ap ? "p_payrate" : "p_recrate", billTotal.signum() == 0 ? BigDecimal.ZERO
                    : amt.multiply(BigDecimal.valueOf(100)).divide(billTotal, 4, RoundingMode.HALF_UP));
                plan.set("p_splitdimensionid", dimensionId);
                for (final DimensionMapping m : mappings) {
                    if (dimensions.contains(m.getDetailEntryKey())) {
                        plan.set(m.getPlanEntryKey(), group.getGroupData().getDimensionMap().get(m.getDetailEntryKey()));
                    }
                }
            }
            dimensionId++;
        }
    }
}
