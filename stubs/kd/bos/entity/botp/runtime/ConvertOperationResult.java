// Stand-in for the host platform's bill conversion (push) result.
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
