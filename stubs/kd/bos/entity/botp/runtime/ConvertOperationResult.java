// Stand-in for the host platform's bill conversion (push) result.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final List<DynamicObject> targetBills = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public List<DynamicObject> getTargetBills() {
        return targetBills;
    }
}
