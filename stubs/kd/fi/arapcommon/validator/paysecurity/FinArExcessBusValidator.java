// Replacement for the shared AR/AP library's excess check of finance receivables against business receivables.
package kd.fi.arapcommon.validator.paysecurity;

/** Finance receivables (ar_finarbill) against their source business receivables. */
public class FinArExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    @Override
    protected String getEntityKey() {
        return "ar_finarbill";
    }

    @Override
    protected String getBillName() {
        return "财务应收单";
    }
}
