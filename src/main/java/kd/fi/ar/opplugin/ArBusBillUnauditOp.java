/*
 * Runs the unaudit operation for business receivable bills. Before the transaction, a period
 * validator and an inline validator check each bill: a closed account for its bookdate, or any
 * downstream bill other than an "ar_journal" one, adds an error for that bill. Downstream bills
 * for the whole batch are looked up in one call before the per-bill loop. After the transaction,
 * antiWriteOff is called on the unaudited bills.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ar.validator.validatorService.ArValidatorService;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.helper.BusBillServiceHelper;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;

/**
 * 业务应收单反审核操作
 *
 */
public class ArBusBillUnauditOp extends ArBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("isperiod");
        lst.add("isadjust");
        lst.add("sourcebillid");
        lst.add("srcfinbillid");
        lst.add("entry.e_quantity");
        lst.add("entry.e_srcentryid");
        lst.add("entry.e_srcbillid");
        lst.add("bizdate");
        lst.add("bookdate");
        lst.add("billsrctype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new PeriodAuditOrUnauditValidator());
        // 已存在下游单据不能进行反审核
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Ids are gathered first so that the downstream lookup is one batch call for all
                // bills rather than one per bill.
                List<Long> billIdList = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // The cast requires the primary key of each bill to be a Long.
                    Long billId = (Long) dataEntity.getBillPkId();
                    billIdList.add(billId);
                }
                // The result maps bill id to target entity key to the set of target bill ids.
                Map<Long, Map<String, Set<Long>>> batchDirtTargetBillMap = BOTPHelper.findDirtTargetBillMap(entityKey,
                        billIdList.toArray(new Long[0]));

                // 分别校验“关账状态”+“下游单据”
                ArValidatorService vService = new ArValidatorService();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {

                    // 关账状态
                    String errorMessage = vService.closeAccountValidate(dataEntity, "ar_busbill",
                            "bookdate");
                    // An empty string means the closing check passed; any other text becomes the
                    // error for that bill.
                    if (!"".equals(errorMessage)) {
                        this.addErrorMessage(dataEntity, errorMessage);
                    }

                    // 下游单据
                    Long billId = (Long) dataEntity.getBillPkId();
                    // A bill with no downstream bills has no map entry, gets null, and passes this
                    // check.
                    Map<String, Set<Long>> singleTarBillMap = batchDirtTargetBillMap.get(billId);

                    if (singleTarBillMap != null) {
                        // 应收流水不算下游单据
                        singleTarBillMap.remove("ar_journal");
                        if (singleTarBillMap.size() > 0) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("已存在下游单据，不能反审核。", "ArBusBillUnauditOp_0", "fi-ar-opplugin"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the transaction, so antiWriteOff receives only the bills whose unaudit went
        // through, with the flag set to true.
        BusBillServiceHelper.getInstance().antiWriteOff(e.getDataEntities(), true);
    }

}
