// Replacement for the shared AR/AP library's settlement scheme value object.
package kd.fi.arapcommon.vo;

public class SettleSchemeVO {

    /** Match only bills linked by conversion (BOTP) relations. */
    private boolean onlyByBotp;
    /** Match only bills sharing a core bill. */
    private boolean onlyByCoreBill;
    /** Run the settlement (not only the matching). */
    private boolean settle;
    /** The org's settle parameter (1 by detail row, 2 by plan row). */
    private int settleEntryParam;
    /** Class name of the matching service to use, or null for the default. */
    private String matchServiceClass;

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(final boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(final boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public void setSettle(final boolean settle) {
        this.settle = settle;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(final int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public void setMatchServiceClass(final String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }
}
