// Replacement for the shared AR/AP library's business keys of the concurrency control.
package kd.fi.arapcommon.service.concurrency;

public enum ConcuCtrlBizEnum {
    WRITEOFF("writeoff"),
    SETTLE("settle"),
    VERIFY("verify");

    private final String value;

    ConcuCtrlBizEnum(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
