/*
 * Runs the quantity and amount tolerance check for invoices that came from a source bill. validate
 * gathers the ids of those invoices and passes them in one batch, with the operation key, to
 * ArInvoiceExcessBusValidator. It then matches each returned result to the invoice rows by entry
 * id and attaches its message to the bill that owns the row.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.ArInvoiceExcessBusValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;

/**
 * <p>
 * 有来源单据的发票，校验数量和金额容差 <br>
 */
public class Invoice2BusQtyAndAmtToleranceValidator extends AbstractValidator {

   
    @Override
    public void validate() {
        List<Long> invoiceIds = new ArrayList<>(16);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");

            if(!StringUtils.isEmpty(sourceBillType)){
                invoiceIds.add(bill.getLong("id"));
            }
        }

        // When no invoice has a source bill type, the batch check is not called at all.
        if(invoiceIds.size() == 0){
            return;
        }

        AbstractBusBillPaySecurityValidator validator;

        validator = new ArInvoiceExcessBusValidator();

        List<BusValidatorResult> results = validator.validate(invoiceIds, getOperateKey());
        // key 是分录id，message是错误信息
        Map<Long, String> entryId2Result = results.stream().collect(Collectors.toMap(BusValidatorResult::getEntryId, BusValidatorResult::getMessage));

        // 根据分录id找到对应的错误信息
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            // Rows of invoices without a source bill are walked too, but their ids were never
            // sent, so they find no message.
            for (DynamicObject row : entry) {
                Long entryId = row.getLong("id");
                String message = entryId2Result.get(entryId);
                if (message != null) {
                    addMessage(data, message);
                }
            }
        }
    }

}
