// Replacement for the shared AR/AP library's check of supplier counterparties and materials for VMI bills.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * A bill whose counterparty is a supplier (asstacttype bd_supplier, a VMI settlement) needs that
 * supplier, and each of its rows with a quantity needs a material.
 */
public class SupplierandMaterial4VmiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (!"bd_supplier".equals(bill.getString("asstacttype"))) {
                continue;
            }
            if (bill.getDynamicObject("asstact") == null) {
                addErrorMessage(data, ResManager.loadKDString("往来类型为供应商时，供应商不能为空。", "SupplierandMaterial4VmiValidator_0",
                        "fi-arapcommon"));
            }
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < rows.size(); i++) {
                final DynamicObject row = rows.get(i);
                if (row.getBigDecimal("e_quantity").signum() != 0 && row.getDynamicObject("e_material") == null) {
                    addErrorMessage(data, ResManager.loadKDString("往来类型为供应商时，明细第%s行有数量的分录物料不能为空。",
                            "SupplierandMaterial4VmiValidator_1", "fi-arapcommon", row.getInt("seq") > 0 ? row.getInt("seq") : i + 1));
                }
            }
        }
    }
}
