// Replacement for the shared AR/AP library's amount repair helper.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Makes a bill's dependent amount fields agree with its own figures before it is stored: local
 * amounts from original amounts and the rate (quotation "1" divides, else multiplies; an unset
 * rate counts as 1), open balances as total minus the part already used, and header totals from
 * the rows when the header has none (a running total kept by appended row batches is left as is).
 */
public final class ArApDataRepairHelper {

    /** Whether every bill is already stored. */
    public static boolean isInBaseData(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            if (!QueryServiceHelper.exists(bill.getDataEntityType().getName(), bill.getPkValue())) {
                return false;
            }
        }
        return bills.length > 0;
    }

    /** Finance receivable (ar_finarbill): rows, plan rows and header. */
    public static void repaireFinArAmtField(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                local(bill, row, "e_amount", "e_localamt");
                local(bill, row, "e_tax", "e_taxlocalamt");
                local(bill, row, "e_recamount", "e_reclocalamt");
                rest(row, "e_unlockamt", "e_recamount", "e_lockedamt");
                rest(row, "e_unsettleamt", "e_recamount", "e_settledamt");
                rest(row, "e_unsettlelocalamt", "e_reclocalamt", "e_settledlocalamt");
                rest(row, "e_unverifyamt", "e_amount", "e_verifiedamt");
                rest(row, "e_unverifyqty", "e_quantity", "e_verifiedqty");
                rest(row, "e_uninvoicedamt", "e_recamount", "e_invoicedamt");
                rest(row, "e_uninvoicedlocalamt", "e_reclocalamt", "e_invoicedlocalamt");
                rest(row, "e_unconfirmamt", "e_amount", "e_confirmedamt");
                rest(row, "e_unconfirmqty", "e_quantity", "e_confirmedqty");
                rest(row, "e_uninvoicedqty", "e_quantity", "e_invoicedqty");
                rest(row, "e_unconfirmbaseqty", "e_baseunitqty", "e_confirmedbaseqty");
            }
            for (final DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                local(bill, plan, "planpricetax", "planpricetaxloc");
                rest(plan, "unplanlockamt", "planpricetax", "planlockedamt");
                rest(plan, "unplansettleamt", "planpricetax", "plansettledamt");
                rest(plan, "unplansettlelocamt", "planpricetaxloc", "plansettledlocamt");
            }
            header(bill, "entry", "amount", "e_amount", "localamt");
            header(bill, "entry", "tax", "e_tax", "taxlocamt");
            header(bill, "entry", "recamount", "e_recamount", "reclocalamt");
            rest(bill, "unsettleamount", "recamount", "settleamount");
            rest(bill, "unsettlelocalamt", "reclocalamt", "settlelocalamt");
            rest(bill, "uninvoicedamt", "recamount", "invoicedamt");
            rest(bill, "uninvoicedlocalamt", "reclocalamt", "invoicedlocalamt");
            bill.set("unverifyamount", sum(bill, "entry", "e_unverifyamt"));
        }
    }

    /** Business (estimated) receivable (ar_busbill): rows and header. */
    public static void repairBusArAmtField(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                local(bill, row, "e_amount", "e_localamt");
                local(bill, row, "e_tax", "e_taxlocalamt");
                local(bill, row, "e_recamount", "e_reclocalamt");
                rest(row, "e_uninvoicedamt", "e_recamount", "e_invoicedamt");
                rest(row, "e_uninvoicedlocamt", "e_reclocalamt", "e_invoicedlocamt");
                rest(row, "e_uninvoicedqty", "e_quantity", "e_invoicedqty");
                rest(row, "e_unrelateinvamt", "e_recamount", "e_relateinvamt");
                rest(row, "e_unrelateinvlocamt", "e_reclocalamt", "e_relateinvlocamt");
                rest(row, "e_unrelateinvqty", "e_quantity", "e_relateinvqty");
                rest(row, "e_unconfirmamt", "e_amount", "e_confirmedamt");
                row.set("e_unwoffamt", row.getBigDecimal("e_recamount"));
                row.set("e_unwofflocamt", row.getBigDecimal("e_reclocalamt"));
                row.set("e_unwoffqty", row.getBigDecimal("e_quantity"));
            }
            header(bill, "entry", "amount", "e_amount", "localamt");
            header(bill, "entry", "tax", "e_tax", "taxlocamt");
            header(bill, "entry", "recamount", "e_recamount", "reclocalamt");
            rest(bill, "uninvoicedamt", "recamount", "invoicedamt");
            rest(bill, "uninvoicedlocamt", "reclocalamt", "invoicedlocamt");
            bill.set("unwoffamt", bill.getBigDecimal("recamount"));
            bill.set("unwofflocamt", bill.getBigDecimal("reclocalamt"));
        }
    }

    /** AR invoice (ar_invoice): header totals and local amounts. */
    public static void repairArInvoiceAmtField(final DynamicObject[] bills) {
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (row.getBigDecimal("e_recamount").signum() == 0) {
                    row.set("e_recamount", row.getBigDecimal("e_amount").add(row.getBigDecimal("e_tax")));
                }
            }
            header(bill, "entry", "amount", "e_amount", "localamt");
            header(bill, "entry", "tax", "e_tax", null);
            header(bill, "entry", "recamount", "e_recamount", "reclocalamt");
            header(bill, "entry", "associatedamt", "e_associatedamt", null);
        }
    }

    private static BigDecimal sum(final DynamicObject bill, final String entry, final String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (final DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    /** Header total from the rows when it has none; then its local amount. */
    private static void header(final DynamicObject bill, final String entry, final String field, final String rowField,
            final String localField) {
        if (bill.getBigDecimal(field).signum() == 0) {
            bill.set(field, sum(bill, entry, rowField));
        }
        if (localField != null) {
            local(bill, bill, field, localField);
        }
    }

    private static void local(final DynamicObject bill, final DynamicObject target, final String field,
            final String localField) {
        target.set(localField, toLocal(bill, target.getBigDecimal(field)));
    }

    private static void rest(final DynamicObject target, final String field, final String total, final String used) {
        target.set(field, target.getBigDecimal(total).subtract(target.getBigDecimal(used)));
    }

    /** The local-currency value of an original amount of the bill. */
    public static BigDecimal toLocal(final DynamicObject bill, final BigDecimal amount) {
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        int precision = bill.getInt("basecurrency.amtprecision");
        if (precision <= 0) {
            precision = 2;
        }
        return "1".equals(bill.getString("quotation")) ? amount.divide(rate, precision, RoundingMode.HALF_UP)
                : amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
