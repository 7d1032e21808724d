/*
 * Runs receivable import settlement. It loads the settlement header and entry fields, registers
 * the import settlement validator, and executes the settlement service before the transaction with
 * import-bill disposal turned on. It collects the primary keys the service reports as over-amount
 * or in an abnormal status and adds one error per key that shows the bill number. After the
 * transaction it marks the operation as failed and removes those keys from the success list; the
 * failPks field carries these keys from the before hook to the after hook.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ar.mservice.ArImportSettleService;
import kd.fi.arapcommon.service.rpascheme.AbstractImportSettleService;
import kd.fi.arapcommon.validator.ImportSettleValidator;
import kd.fi.arapcommon.vo.ImportSettleParam;

/**
 *
 * <p lang="en">Receivable import settlement operation</p>
*/
public class ArImportSettleOp extends AbstractOperationServicePlugIn {
    /**
     * Filled in beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction, so
     * the after hook sees exactly the keys that failed.
     */
    private final List<Object> failPks = new ArrayList<>(2);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> props = e.getFieldKeys();
        props.add("settleresult");
        props.add("mainasstactid");
        props.add("org");
        props.add("billno");
        props.add("settlerelation");
        props.add("mainbillid");
        props.add("mainbillnum");
        props.add("maincurrency");
        props.add("totalsettleamt");
        props.add("exchangerate");
        props.add("billentity");
        props.add("entry.billnum");
        props.add("entry.asstactid");
        props.add("entry.settleamt");
        props.add("entry.e_exchangerate");
        props.add("entry.e_billentity");
        props.add("entry.billid");
        props.add("entry.currency");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ImportSettleValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The bill numbers are mapped by id for the error messages, and Collectors.toMap throws an
        // IllegalStateException if two entities share an id.
        DynamicObject[] settleImport = e.getDataEntities();
        // 单据编号，为错误信息提示使用
        Map<Long, String> billNos = Arrays.stream(settleImport).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("billno")));
        AbstractImportSettleService service = new ArImportSettleService();
        ImportSettleParam param = new ImportSettleParam();
        // 1.处理导入单据
        param.setDisposeImportBill(true);
        // 2.执行结算
        Map<String, Object> resultMap = service.execute(settleImport, param);
        // 收集超额和状态异常的单据
        Object excessErr = resultMap.get("excessErr");
        if (excessErr != null) {
            // The service's lists are added with a raw cast, and each entry is later cast to Long,
            // so the service must report Long primary keys.
            failPks.addAll((List)excessErr);
        }
        Object statusErr = resultMap.get("statusErr");
        if (statusErr != null) {
            failPks.addAll((List)statusErr);
        }
        if (failPks.size() > 0) {
            for (Object pk : failPks) {
                // A key that is not among this operation's entities gives a null bill number in
                // the message.
                String billNo = billNos.get((Long) pk);
                // Each failed key gets its own error, with code "101" at error level, attached to
                // that primary key.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("101", ErrorLevel.Error, pk);
                operateErrorInfo.setMessage(ResManager.loadKDString("单据（编号：%s）的结算金额超额或单据状态异常。",
                        "ArImportSettleOp_0", "fi-ar-opplugin",
                        new Object[] { billNo }));
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Settlement has already run before the transaction, so this only changes the reported
        // result: the whole operation is marked failed and only the failed keys are removed from
        // the success list.
        if (failPks.size() > 0) {
            operationResult.setSuccess(false);
            operationResult.getSuccessPkIds().removeAll(failPks);
        }
    }
}
