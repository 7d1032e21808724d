/*
 * Checks the quantity and amount tolerance of financial receivable bills that carry a source bill
 * type against their business bills. The ids of those bills are gathered and handed, with the
 * current operation key, to FinArExcessBusValidator. Each returned result names an entry row id.
 * That result's message is attached to whichever bill in the batch owns a matching entry row.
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
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;
import kd.fi.arapcommon.validator.paysecurity.FinArExcessBusValidator;

/**
 * 校验有来源单据的财务应收单相对业务单据的数量和金额容差
 */
public class FinArToBusQtyAndAmtToleranceValidator extends AbstractValidator{

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        List<Long> arBillIds = new ArrayList<>(16);
        for(ExtendedDataEntity data :dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            // Bills without a source bill type have no business bill to compare with, so they are
            // left out of the id list.
            if(StringUtils.isEmpty(sourceBillType)) {
                continue;
            }

            arBillIds.add(bill.getLong("id"));
        }

        if(arBillIds.size() == 0) {
            return;
        }

        AbstractBusBillPaySecurityValidator validator = new FinArExcessBusValidator();
        List<BusValidatorResult> results = validator.validate(arBillIds, operateKey);
        // An empty result list means every row is within tolerance, and the second pass over the
        // bills is skipped.
        if(results.size() == 0) {
            return;
        }

        Map<Long, String> entryId2Result = results.stream().collect(Collectors.toMap(BusValidatorResult::getEntryId, BusValidatorResult::getMessage));
        for(ExtendedDataEntity data :dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row :entry) {
                Long entryId = row.getLong("id");
                String message = entryId2Result.get(entryId);
                // Rows with no matching result are within tolerance and get no message.
                if(message == null) {
                    continue;
                }

                addMessage(data, message);
            }
        }
    }
}
