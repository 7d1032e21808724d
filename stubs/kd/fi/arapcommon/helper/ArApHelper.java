// Replacement for the shared AR/AP library's general AR/AP helper.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class ArApHelper {

    /** Orders each bill's plan rows (planentity) by due date, undated rows last. */
    public static void sortPlanDueDate(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            sortRows(bill.getDynamicObjectCollection("planentity"), "planduedate");
        }
    }

    /** Stable sort of entry rows by a date field (rows without a date last); seq renumbered. */
    static void sortRows(final DynamicObjectCollection rows, final String dateField) {
        final List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing((DynamicObject r) -> r.getDate(dateField),
                Comparator.nullsLast(Comparator.<Date>naturalOrder())));
        rows.clear();
        rows.addAll(sorted);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * Sets each row's base-unit quantity: quantity times the unit coefficient (1 when unset); on finance
     * receivables the unconfirmed base quantity follows it.
     */
    public static void baseUnitQtyCorrection(final DynamicObject[] bills, final String entity) {
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                final BigDecimal coefficient = row.getBigDecimal("e_unitcoefficient");
                final BigDecimal baseQty = row.getBigDecimal("e_quantity")
                        .multiply(coefficient.signum() == 0 ? BigDecimal.ONE : coefficient);
                row.set("e_baseunitqty", baseQty);
                if ("ar_finarbill".equals(entity)) {
                    row.set("e_unconfirmbaseqty", baseQty.subtract(row.getBigDecimal("e_confirmedbaseqty")));
                }
            }
        }
    }

    /** The org's AR settle parameter ar_003 (1 by detail row, 2 by plan row); 0 when unset. */
    public static int getArSettleParam(final Object orgPk) {
        final Object v = SystemParameterHelper.getAppParameter(true, orgPk, "ar_003");
        return v == null || v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).intValue();
    }

    public static Map<Long, Integer> batchGetArSettleParam(final Set<Long> orgIds) {
        final Map<Long, Integer> result = new LinkedHashMap<>();
        for (final Long orgId : orgIds) {
            result.put(orgId, getArSettleParam(orgId));
        }
        return result;
    }

    /** The "id" column as Longs. */
    public static List<Long> getPks(final Collection<DynamicObject> rows) {
        return DynamicObjectHelper.getLongIds(rows);
    }

    /** Whether a bill-number rule exists for the entity, the bill and the org. */
    public static boolean isExistNumberRule(final String entity, final long billId, final String orgId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        return CodeRuleServiceHelper.isExist(entity, bill, orgId);
    }
}
