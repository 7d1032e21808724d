// Replacement for the shared AR/AP library's per-bill error value object.
package kd.fi.arapcommon.vo;

public class ErrorInfo {

    private Object pk;
    private String msg;

    public ErrorInfo(final Object pk, final String msg) {
        this.pk = pk;
        this.msg = msg;
    }

    public Object getPk() {
        return pk;
    }

    public String getMsg() {
        return msg;
    }
}
