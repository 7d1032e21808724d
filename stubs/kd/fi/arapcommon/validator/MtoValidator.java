// Replacement for the shared AR/AP library's make-to-order (configured material) row validator.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * A row whose material is configured per order (configproperties "2") needs a configuration code
 * (configuredcode), and a configuration code must belong to the row's material.
 */
public class MtoValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObjectCollection rows = data.getDataEntity().getDynamicObjectCollection("entry");
            for (int i = 0; i < rows.size(); i++) {
                final DynamicObject row = rows.get(i);
                final DynamicObject material = row.getDynamicObject("e_material");
                final DynamicObject code = row.getDynamicObject("configuredcode");
                final int seq = row.getInt("seq") > 0 ? row.getInt("seq") : i + 1;
                if (material == null) {
                    continue;
                }
                if (code == null && "2".equals(material.getString("configproperties"))) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%s行的物料按单配置，配置号不能为空。", "MtoValidator_0",
                            "fi-arapcommon", seq));
                } else if (code != null && !code.getString("material.number").isEmpty()
                        && !code.getString("material.number").equals(material.getString("number"))) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%s行的配置号与物料不匹配。", "MtoValidator_1", "fi-arapcommon", seq));
                }
            }
        }
    }
}
