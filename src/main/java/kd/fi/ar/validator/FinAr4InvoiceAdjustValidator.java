/*
 * Screens audited receivable bills for invoice adjustment. Bills generated by invoice adjustment
 * are rejected at once. The rest go as one batch to
 * FinArBillIssueCallbackService.filterNeedRepairFinAr, and the messages it returns, keyed by bill
 * id, become errors on the matching bills.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ar.mservice.invoice.FinArBillIssueCallbackService;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 财务应收单发票调差校验：发票调差生成的借贷项调整单不能调差，其余已审核单据由开票回写服务检查是否可调差
 *
 */
public class FinAr4InvoiceAdjustValidator extends AbstractValidator {

    /**
     * Bills that are not in audit status get no message from this validator.
     */
    @Override
    public void validate() {
        List<DynamicObject> finArBills = new ArrayList<>(this.dataEntities.length);
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            if(BillStatusEnum.AUDIT.getValue().equals(bill.get("billstatus"))){
                if(BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(bill.get("billsrctype"))){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务应收单为发票调差生成的借贷项调整单，不能调差。", "FinAr4InvoiceAdjustValidator_0",
                            "fi-ar-opplugin", new Object[0]));
                }else{
                    // 发票调差
                    finArBills.add(bill);
                }
            }
        }
        FinArBillIssueCallbackService service = new FinArBillIssueCallbackService();
        Map<Long, String> msgMap = service.filterNeedRepairFinAr(finArBills.toArray(new DynamicObject[0]), null, null);
        // An empty map means no service message applies to any bill.
        if(msgMap.isEmpty()){
            return;
        }
        // Every entity is looked up by its long id, and only ids present in the map get the
        // returned message.
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject finArBill = dataEntity.getDataEntity();
            long finArBillId = finArBill.getLong("id");
            String msg = msgMap.get(finArBillId);
            if(msg != null){
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
