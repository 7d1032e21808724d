/*
 * After a save transaction, runs the enable operation on ar_baddebtaccrualplan for each saved
 * accrual plan whose enable value is "0", one record per call, and passes any failed result to
 * OperationHelper.assertResult. onPreparePropertys adds status and enable to the loaded fields, so
 * the after-transaction step can read enable on the saved entities.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 计提因子保存后启用
 *
 */
public class BadDebtAccrualPlanSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //执行启用操作
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every saved entity is checked and enabled.
        for (DynamicObject accrualPlan : dataEntities) {
            String isEnable = accrualPlan.getString("enable");
            // Only the exact string "0" triggers enabling; any other value, or null, leaves the
            // record as it is.
            if ("0".equals(isEnable)) {
                OperateOption option = OperateOption.create();
                // The option sets ishasright to "true" for the nested enable operation, one id per
                // call.
                option.setVariableValue("ishasright", "true");
                OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "ar_baddebtaccrualplan", new Long[]{accrualPlan.getLong("id")}, option);
                if (!enableResult.isSuccess()) {
                    // assertResult is reached only for a failed result, so an enable failure is
                    // reported from within this save's after-transaction step.
                    OperationHelper.assertResult(enableResult);
                }
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("status");
        props.add("enable");
    }
}
