// Replacement for the shared AR/AP library's write-back parameter builder.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the parameters of the write-back to sales orders and contracts: one map per bill row
 * whose core bill is a sales order (wbtype "salorder") or a sales contract (wbtype "salcontract"),
 * naming the core bill and row (billid, entryid), the contract (contractid, contractentryid) and
 * the row's amounts.
 */
public final class ArApProcessParamsHelper {

    public static final String SALORDER = "sm_salorder";
    public static final String SALCONTRACT = "sm_salcontract";

    /** Finance receivable rows; amount = e_recamount, qty = e_quantity (sign applied by the write-back). */
    public static void processArToSm(final List<Map<String, Object>> out, final DynamicObject[] bills,
            final boolean isAudit) {
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                final Map<String, Object> param = coreParam(bill, row, "corebillid", "corebillentryid");
                if (param != null) {
                    param.put("amount", row.getBigDecimal("e_recamount"));
                    param.put("qty", row.getBigDecimal("e_quantity"));
                    param.put("audit", isAudit);
                    out.add(param);
                }
            }
        }
    }

    /** Revenue confirmation rows; confirmamt/confirmqty signed: + at audit, - at unaudit. */
    public static void processRevcfmToSmParams(final List<Map<String, Object>> out, final DynamicObject[] bills,
            final boolean isAudit) {
        final BigDecimal sign = isAudit ? BigDecimal.ONE : BigDecimal.ONE.negate();
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                final Map<String, Object> param = coreParam(bill, row, "e_corebillid", "e_corebillentryid");
                if (param != null) {
                    param.put("confirmamt", row.getBigDecimal("e_confirmamt").multiply(sign));
                    param.put("confirmqty", row.getBigDecimal("e_confirmqty").multiply(sign));
                    out.add(param);
                }
            }
        }
    }

    private static Map<String, Object> coreParam(final DynamicObject bill, final DynamicObject row,
            final String idField, final String entryIdField) {
        final String coreType = row.getString("e_corebilltype");
        final long coreId = row.getLong(idField);
        if (coreId == 0L || !SALORDER.equals(coreType) && !SALCONTRACT.equals(coreType)) {
            return null;
        }
        final Map<String, Object> param = new HashMap<>();
        param.put("srcbillid", bill.getLong("id"));
        param.put("srcentryid", row.getLong("id"));
        if (SALORDER.equals(coreType)) {
            param.put("wbtype", "salorder");
            param.put("billid", coreId);
            param.put("entryid", row.getLong(entryIdField));
            param.put("contractid", row.getLong("e_contract"));
            param.put("contractentryid", 0L);
        } else {
            param.put("wbtype", "salcontract");
            param.put("contractid", coreId);
            param.put("contractentryid", row.getLong(entryIdField));
        }
        return param;
    }
}
