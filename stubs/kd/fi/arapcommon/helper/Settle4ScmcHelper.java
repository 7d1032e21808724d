// Replacement for the shared AR/AP library's write-back to sales orders and contracts.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Accumulates the AR figures of the parameters (ArApProcessParamsHelper) on the stored sales
 * order / contract: on the row of billentry the parameter names (the header when it names none or
 * an unknown row). Fields: sumrecamount and sumrecqty (receivables), sumconfirmamount and
 * sumconfirmqty (revenue confirmations).
 */
public final class Settle4ScmcHelper {

    /** Adds (isAdd) or subtracts the receivable amount and quantity on the sales orders. */
    public static void disposeArToSalOrder(final List<Map<String, Object>> params, final boolean isAdd) {
        for (final Map<String, Object> p : params) {
            if ("salorder".equals(p.get("wbtype"))) {
                accumulate(ArApProcessParamsHelper.SALORDER, p.get("billid"), p.get("entryid"), isAdd,
                        "sumrecamount", p.get("amount"), "sumrecqty", p.get("qty"));
            }
        }
    }

    /** Adds (isAdd) or subtracts the receivable amount on the sales contracts the parameters name. */
    public static void disposeSaleCont(final List<Map<String, Object>> params, final boolean isAdd) {
        for (final Map<String, Object> p : params) {
            accumulate(ArApProcessParamsHelper.SALCONTRACT, p.get("contractid"), p.get("contractentryid"), isAdd,
                    "sumrecamount", p.get("amount"), "sumrecqty", p.get("qty"));
        }
    }

    /** Adds the (signed) confirmed amount and quantity on the sales orders. */
    public static void disposeArRevcfmToSalOrder(final List<Map<String, Object>> params) {
        for (final Map<String, Object> p : params) {
            if ("salorder".equals(p.get("wbtype"))) {
                accumulate(ArApProcessParamsHelper.SALORDER, p.get("billid"), p.get("entryid"), true,
                        "sumconfirmamount", p.get("confirmamt"), "sumconfirmqty", p.get("confirmqty"));
            }
        }
    }

    private static void accumulate(final String entity, final Object billId, final Object entryId, final boolean isAdd,
            final String amtField, final Object amt, final String qtyField, final Object qty) {
        final DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            return;
        }
        DynamicObject target = bill;
        for (final DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (entryId != null && row.getPkValue().equals(entryId)) {
                target = row;
            }
        }
        add(target, amtField, amt, isAdd);
        add(target, qtyField, qty, isAdd);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static void add(final DynamicObject target, final String field, final Object value, final boolean isAdd) {
        final BigDecimal v = value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
        target.set(field, target.getBigDecimal(field).add(isAdd ? v : v.negate()));
    }
}
