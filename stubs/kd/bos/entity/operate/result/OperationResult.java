// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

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

    /** Number of bills handed to the operation. */
    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(final int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(final List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The live list of errors raised outside the validators. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(final OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Errors first, then every validator message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        final List<IOperateInfo> infos = new ArrayList<>(allErrorInfo);
        for (final ValidateResult result : validateResult.getValidateErrors()) {
            infos.addAll(result.getAllErrorInfo());
        }
        return infos;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", billCount=" + billCount + ", successPkIds=" + successPkIds
                + (message == null ? "" : ", message=" + message) + ", infos=" + getAllErrorOrValidateInfo() + "}";
    }
}
