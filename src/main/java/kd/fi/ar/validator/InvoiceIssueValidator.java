/*
 * Rejects an invoice being issued when two of its rows carry the same tax classification,
 * comparing classifications by primary key.
 */
package kd.fi.ar.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 销售发票开具时，校验税收分类不允许重复问题
 * 
 * 
 */
public class InvoiceIssueValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One set is reused for all bills and cleared at the start of each, so keys from one bill
        // never count against another.
        Set<String> taxClassSet = new HashSet<>();
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            taxClassSet.clear();
            DynamicObject invoice = data.getDataEntity();
            DynamicObjectCollection coll = invoice.getDynamicObjectCollection("entry");
            int taxClassCount = 0;
            for (DynamicObject entry : coll) {
                DynamicObject taxclass = entry.getDynamicObject("e_taxclass");
                if (!ObjectUtils.isEmpty(taxclass)) {
                    taxClassSet.add(taxclass.getPkValue().toString());
                    taxClassCount++;
                }
            }
            // Only entries with a tax class are counted, so an entry without one is not taken
            // for a repeat.
            if (taxClassSet.size() != taxClassCount) {
                this.addErrorMessage(data, ResManager.loadKDString("不同分录行暂不支持录入相同的税收分类编码，请修改后重试。",
                    "InvoiceIssueValidator_0", "fi-ar-opplugin", new Object[0]));
            }
        }
    }

}
