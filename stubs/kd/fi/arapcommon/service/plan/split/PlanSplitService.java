// Replacement for the shared AR/AP library's plan split: groups detail rows by dimensions.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

/** One plan row per group of detail rows with equal dimension values, in first-row order. */
public class PlanSplitService {

    private final DynamicObject bill;
    private final List<String> dimensions;

    public PlanSplitService(final DynamicObject bill, final List<String> dimensions) {
        this.bill = bill;
        this.dimensions = dimensions;
    }

    public List<PlanRowData> execute() {
        final boolean ap = isAp(bill);
        final Map<List<Object>, DetailGroupData> groups = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (final DynamicObject row : bill.getDynamicObjectCollection(ap ? "detailentry" : "entry")) {
            final List<Object> key = new ArrayList<>(dimensions.size());
            final Map<String, Object> dims = new LinkedHashMap<>();
            for (final String dimension : dimensions) {
                final Object value = row.get(dimension);
                dims.put(dimension, value);
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            DetailGroupData group = groups.get(key);
            if (group == null) {
                group = new DetailGroupData(dims);
                groups.put(key, group);
            }
            final BigDecimal amount = row.getBigDecimal(ap ? "e_pricetaxtotal" : "e_recamount");
            group.addRow(row, amount, row.getBigDecimal(ap ? "e_pricetaxtotalbase" : "e_reclocalamt"));
            total = total.add(amount);
        }
        final Date dueDate = dueDate(bill);
        final List<PlanRowData> result = new ArrayList<>(groups.size());
        for (final DetailGroupData group : groups.values()) {
            final BigDecimal rate = total.signum() == 0 ? BigDecimal.ZERO
                : group.getPriceTaxTotal().multiply(BigDecimal.valueOf(100)).divide(total, 4, RoundingMode.HALF_UP);
            result.add(new PlanRowData(group, dueDate, rate));
        }
        return result;
    }

    static boolean isAp(final DynamicObject bill) {
        return bill.getDataEntityType().getName().startsWith("ap_");
    }

    /** The bill's due date, else its latest plan due date, else its business date. */
    static Date dueDate(final DynamicObject bill) {
        Date due = bill.getDate("duedate");
        if (due == null) {
            for (final DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                final Date d = plan.getDate("planduedate");
                due = d != null && (due == null || d.after(due)) ? d : due;
            }
        }
        return due != null ? due : bill.getDate("bizdate");
    }
}
