// Replacement for the shared AR/AP library's import-settlement parameters.
package kd.fi.arapcommon.vo;

public class ImportSettleParam {

    /** Whether the settlement also writes its result back onto the import bills. */
    private boolean disposeImportBill;

    public boolean isDisposeImportBill() {
        return disposeImportBill;
    }

    public void setDisposeImportBill(final boolean disposeImportBill) {
        this.disposeImportBill = disposeImportBill;
    }
}
