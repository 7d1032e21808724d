/*
 * Reverses bad-debt accruals inside the operation transaction in three ordered steps. First it
 * deletes the ar_baddebtpreparebill bills of each record's org and period. Then it sets the
 * records' accrual status to "0" and saves them. Last, it deletes the latest ar_baddebtaccrue
 * record of each involved org, unless a record is flagged as opening data. CancelAccrualValidator
 * is registered as the operation's validator, and onPreparePropertys makes the fields used by the
 * transaction and the validator available on the entities.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 反计提
 *
 */
public class CancelAccrualOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = new ArrayList<>();
        list.add("org"); // 管理组织
        list.add("period"); // 会计期间
        list.add("accrualstatus"); // 计提状态
        list.add("accrualscheme"); // 计提因子
        list.add("listperiod"); // 列表起始期间
        list.add("preperiod"); // 准备期间
        list.add("isperiod"); // 是否期初数据
        // The keys are appended to the framework's field list rather than replacing it.
        e.getFieldKeys().addAll(list);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验
        e.addValidator(new CancelAccrualValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject accrualRecord : e.getDataEntities()) {
            DynamicObject org = accrualRecord.getDynamicObject("org");
            // A record without a period is matched on period id 0, so the delete below then
            // targets bills stored with period 0.
            Long periodId = 0L;
            DynamicObject period = accrualRecord.getDynamicObject("period");
            if (period != null) {
                periodId = period.getLong("id");
            }
            // org is read without a null check, so every record must carry an org.
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter periodFilter = new QFilter("period", "=", periodId);
            // Removes every matching preparation bill directly through DeleteServiceHelper, not
            // through a delete operation.
            DeleteServiceHelper.delete("ar_baddebtpreparebill", new QFilter[]{orgFilter, periodFilter});
        }
        // 更新计提主档计提状态
        updateAccrualRecord(e.getDataEntities());
        // 删除下一期间计提记录(期初数据不删除 )
        deleteNextPeriodRecord(e.getDataEntities());
    }

    /**
     * 删除下一期间
     *
     * @param accrualRecords 计提记录
     */
    private void deleteNextPeriodRecord(DynamicObject[] accrualRecords) {
        Set<Long> orgIds = new HashSet<>(2);
        for (DynamicObject accrualRecord : accrualRecords) {
            boolean isperiod = accrualRecord.getBoolean("isperiod");
            if (isperiod) {
                // One opening-data record makes the method return before any loading, so nothing
                // is deleted for any record in the batch.
                return;
            }
            DynamicObject org = accrualRecord.getDynamicObject("org");
            if (!ObjectUtils.isEmpty(org)) {
                orgIds.add(org.getLong("id"));
            }
        }
        // The results are sorted by period descending, so each org's list below starts with its
        // latest record.
        DynamicObject[] accrues = BusinessDataServiceHelper.load("ar_baddebtaccrue",
                "org,period", new QFilter[]{
                        new QFilter("org", "in", orgIds)
                }, "period desc");
        // Groups the loaded records by org id, and each list keeps the descending period order of
        // the query.
        Map<Long, List<DynamicObject>> lastPeriodMap = new HashMap<>(2);
        for (DynamicObject accrue : accrues) {
            long orgId = accrue.getLong("org.id");
            List<DynamicObject> orgAccrues = lastPeriodMap.get(orgId);
            if (orgAccrues == null) {
                List<DynamicObject> newOrgAccrues = new ArrayList<>(1);
                newOrgAccrues.add(accrue);
                lastPeriodMap.put(orgId, newOrgAccrues);
            } else {
                orgAccrues.add(accrue);
                lastPeriodMap.put(orgId, orgAccrues);
            }
        }
        for (DynamicObject accrualRecord : accrualRecords) {
            boolean isperiod = accrualRecord.getBoolean("isperiod");
            if (isperiod) {
                return;
            }
            DynamicObject org = accrualRecord.getDynamicObject("org");
            Long orgId = org.getLong("id");
            List<DynamicObject> orgAccrues = lastPeriodMap.get(orgId);
            if (orgAccrues != null && orgAccrues.size() > 0) {
                // Picks the first record in the org's list, which is the one ordered first by
                // period desc; for example, with records for periods 3, 2 and 1, the period 3
                // record is deleted.
                long baddebtAccrueId = orgAccrues.get(0).getLong("id");
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // Uses the standard delete operation of ar_baddebtaccrue with ishasright set to
                // "true", and passes a failed result to assertResult.
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ar_baddebtaccrue",
                        new Long[]{baddebtAccrueId}, option);
                if (!deleteResult.isSuccess()) {
                    OperationHelper.assertResult(deleteResult);
                }
            }
        }
    }

    /**
     * 更新计提记录
     *
     * @param accrualRecords 计提记录
     */
    private void updateAccrualRecord(DynamicObject[] accrualRecords) {
        for (DynamicObject accrualRecord : accrualRecords) {
            // "0" is the status that CancelAccrualValidator rejects as not accrued, so a reversed
            // record cannot be reversed again.
            accrualRecord.set("accrualstatus", "0");
        }
        // 更新计提记录
        SaveServiceHelper.update(accrualRecords);
    }
}
