// Stand-in for the host platform's validator base class.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateResult validateResult = new ValidateResult();
    protected String entityKey;
    protected String operateKey;
    private OperateOption option;

    /** Checks {@link #getDataEntities()} and reports through the add*Message methods. */
    public abstract void validate();

    /** Fields the validator needs loaded. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(final ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(final String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(final String operateKey) {
        this.operateKey = operateKey;
    }

    public void setOption(final OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(final ExtendedDataEntity dataEntity, final String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** A plain message is an error. */
    public void addMessage(final ExtendedDataEntity dataEntity, final String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(final ExtendedDataEntity dataEntity, final String message, final ErrorLevel level) {
        final OperateErrorInfo info = new OperateErrorInfo(null, level, dataEntity.getBillPkId());
        info.setMessage(message);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }
}
