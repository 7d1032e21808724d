// Replacement for the shared AR/AP library's excess check of sales invoices against business receivables.
package kd.fi.arapcommon.validator.paysecurity;

/** Sales invoices (ar_invoice) against their source business receivables. */
public class ArInvoiceExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    @Override
    protected String getEntityKey() {
        return "ar_invoice";
    }

    @Override
    protected String getBillName() {
        return "发票";
    }
}
