// Replacement for the shared AR/AP library's mandatory-field validator.
package kd.fi.arapcommon.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Organisation, date, currency and counterparty are mandatory on every AR/AP bill, the bill type on
 * bills other than invoices; a bill needs at least one detail row.
 */
public class MustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("org", "结算组织");
        fields.put("bizdate", "单据日期");
        fields.put("currency", "结算币别");
        fields.put("asstact", "往来户");
        if (getEntityKey() == null || !getEntityKey().endsWith("invoice")) {
            fields.put("billtype", "单据类型");
        }
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            for (final Map.Entry<String, String> f : fields.entrySet()) {
                final Object v = bill.get(f.getKey());
                if (v == null || "".equals(v.toString().trim()) || "0".equals(v.toString())) {
                    addErrorMessage(data, ResManager.loadKDString("“%s”不能为空。", "MustInputValidator_0", "fi-arapcommon", f.getValue()));
                }
            }
            if (bill.getDynamicObjectCollection("entry").isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("明细分录至少需要一行。", "MustInputValidator_1", "fi-arapcommon"));
            }
        }
    }
}
