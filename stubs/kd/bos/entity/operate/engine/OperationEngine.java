// Stand-in for the host platform's operation service: runs an operation's plug-ins, validators and own effect in the host's order.
package kd.bos.entity.operate.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Steps: 1 create the registered plug-ins; 2 onPreparePropertys, load, onAddValidators, registered
 * validators; 3 validate (a bill with an error leaves the batch); 4 beforeExecuteOperationTransaction;
 * 5 transaction: begin, the operation type's own effect, end - on failure the store is restored,
 * rollbackOperation runs and the failure is reported; 6 success pks, afterExecuteOperationTransaction.
 */
public final class OperationEngine {

    private static final Log LOG = LogFactory.getLog(OperationEngine.class);

    /** Runs the operation on the given bills, or on the bills loaded by pks when bills is null. */
    public static OperationResult execute(final String opKey, final String entity, final DynamicObject[] bills,
            final Object[] pks, final OperateOption option) {
        final OperationResult result = new OperationResult();
        final OperateOption opt = option == null ? OperateOption.create() : option;
        final OperationRegistry.Entry entry = OperationRegistry.get(entity, opKey);
        if (entry == null) {
            fail(result, "operation " + entity + "." + opKey + " is not registered in " + OperationRegistry.RESOURCE);
            return finish(result);
        }
        final MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        DynamicObject[] data;
        try {
            for (final String name : entry.plugIns) {
                final AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(name).newInstance();
                plugIn.setBillEntityType(type);
                plugIn.setOption(opt);
                plugIn.setOperationResult(result);
                plugIns.add(plugIn);
            }
            final PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepare);
            }
            data = bills != null ? bills : BusinessDataServiceHelper.load(pks, type);
            result.setBillCount(data.length);
            final AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(addArgs);
            }
            final List<AbstractValidator> validators = new ArrayList<>(addArgs.getValidators());
            for (final String name : entry.validators) {
                validators.add((AbstractValidator) Class.forName(name).newInstance());
            }
            data = validate(validators, data, entity, opKey, opt, result);
            if (data.length == 0) {
                return finish(result);
            }
            final BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
            }
        } catch (Exception ex) {
            fail(result, ex);
            return finish(result);
        }
        final Object snapshot = MemoryStore.snapshot();
        final BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
        try {
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(begin);
            }
            data = begin.getDataEntities();
            ownEffect(entry.opType, type, data);
            final EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(end);
            }
        } catch (RuntimeException | Error ex) {
            MemoryStore.restore(snapshot);
            final RollbackOperationArgs rollback = new RollbackOperationArgs(opKey, begin.getDataEntities());
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                try {
                    plugIn.rollbackOperation(rollback);
                } catch (RuntimeException rex) {
                    LOG.error("rollbackOperation of " + plugIn.getClass().getName() + " failed", rex);
                }
            }
            fail(result, ex);
            return finish(result);
        }
        for (final DynamicObject bill : data) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        try {
            final AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            for (final AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException ex) {
            fail(result, ex);
        }
        return finish(result);
    }

    /** Runs the validators in order; each sees the bills no earlier validator rejected. */
    private static DynamicObject[] validate(final List<AbstractValidator> validators, final DynamicObject[] data,
            final String entity, final String opKey, final OperateOption opt, final OperationResult result) {
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            valid.add(new ExtendedDataEntity(data[i], i));
        }
        for (final AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            if (validator.getEntityKey() == null) {
                validator.setEntityKey(entity);
            }
            validator.setOperateKey(opKey);
            validator.setOption(opt);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            final List<OperateErrorInfo> infos = validator.getValidateResult().getAllErrorInfo();
            if (infos.isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(validator.getValidateResult());
            final Set<Integer> failedIndexes = new HashSet<>();
            final Set<Object> failedPks = new HashSet<>();
            for (final OperateErrorInfo info : infos) {
                if (!ErrorLevel.Warning.name().equals(info.getErrorLevel())) {
                    result.setSuccess(false);
                    failedIndexes.add(info.getDataEntityIndex());
                    if (info.getDataEntityIndex() < 0) {
                        failedPks.add(MemoryStore.key(info.getPkValue()));
                    }
                }
            }
            final List<ExtendedDataEntity> left = new ArrayList<>();
            for (final ExtendedDataEntity ext : valid) {
                if (!failedIndexes.contains(ext.getDataEntityIndex()) && !failedPks.contains(MemoryStore.key(ext.getBillPkId()))) {
                    left.add(ext);
                }
            }
            valid = left;
        }
        final DynamicObject[] left = new DynamicObject[valid.size()];
        for (int i = 0; i < left.length; i++) {
            left[i] = valid.get(i).getDataEntity();
        }
        return left;
    }

    /** The operation type's own data effect. */
    private static void ownEffect(final String opType, final MainEntityType type, final DynamicObject[] data) {
        if (data == null || data.length == 0 || "donothing".equals(opType)) {
            return;
        }
        if ("delete".equals(opType)) {
            final Object[] pks = new Object[data.length];
            for (int i = 0; i < data.length; i++) {
                pks[i] = data[i].getPkValue();
            }
            DeleteServiceHelper.delete(type, pks);
            return;
        }
        for (final DynamicObject bill : data) {
            switch (opType) {
                case "save":
                    final String billNo = bill.getString("billno");
                    if (billNo == null || billNo.isEmpty()) {
                        final long orgId = bill.getLong("org.id");
                        bill.set("billno", CodeRuleServiceHelper.getNumber(type.getName(), bill, orgId == 0L ? null : String.valueOf(orgId)));
                    }
                    break;
                case "submit":
                    bill.set("billstatus", "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    bill.set("billstatus", "A");
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    bill.set("auditor", RequestContext.get().getCurrUserId());
                    bill.set("auditdate", new Date());
                    break;
                case "enable":
                    bill.set("enable", "1");
                    break;
                case "disable":
                    bill.set("enable", "0");
                    break;
                default:
                    throw new IllegalStateException("unknown operation type " + opType);
            }
        }
        SaveServiceHelper.save(data);
    }

    private static void fail(final OperationResult result, final Throwable ex) {
        LOG.warn("operation failed", ex);
        fail(result, ex.getMessage() == null ? ex.toString() : ex.getMessage());
    }

    private static void fail(final OperationResult result, final String message) {
        final OperateErrorInfo info = new OperateErrorInfo(null, ErrorLevel.Error, null);
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setSuccess(false);
    }

    /** A failed result without a message gets its error messages joined. */
    private static OperationResult finish(final OperationResult result) {
        if (result.isSuccess() || result.getMessage() != null) {
            return result;
        }
        final StringBuilder sb = new StringBuilder();
        for (final IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (!ErrorLevel.Warning.name().equals(info.getErrorLevel())) {
                sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage());
            }
        }
        result.setMessage(sb.toString());
        return result;
    }
}
