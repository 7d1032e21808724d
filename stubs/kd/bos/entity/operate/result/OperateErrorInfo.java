// Stand-in for the host platform's operation error message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;
    private String errorLevel = ErrorLevel.Error.name();
    private Object pkValue;
    private String message;
    private int dataEntityIndex = -1;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(final String errorCode, final ErrorLevel level, final Object pkValue) {
        this.errorCode = errorCode;
        this.errorLevel = level.name();
        this.pkValue = pkValue;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(final String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(final Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /** Position of the bill in the operation's batch, -1 when none. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(final int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return errorLevel + "[" + pkValue + "]: " + message;
    }
}
