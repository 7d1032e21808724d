/*
 * Rejects saving a receivable bill that carries a premium amount when its entry rows refer to more
 * than one distinct core bill. The ids are gathered into a set, so repeated ids on several rows
 * count once.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 含有质保金的应收单，不能存在多个核心单据
 */
public class FinArPremiumCoreBillIdValidator  extends AbstractExecControlValidator {


    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(4);
        selector.add("billno");
        selector.add("entry.corebillid");
        return selector;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Set<Long> coreBillIds = new HashSet<Long>(8);
            BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
            // A zero premium amount skips the check, so bills without a premium may refer to any
            // number of core bills.
            if(premiumAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 含有质保金的应收单，需要判断不能存在多个核心单据
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for(DynamicObject entry:entrys) {
                    // Rows without a core bill still add their getLong result to the set, so one
                    // such row next to a row with a core bill makes two distinct values.
                    coreBillIds.add(entry.getLong("corebillid"));
                }
                // Example: rows with core bill ids 5, 5 and 7 give the set {5, 7}; its size is 2,
                // so the error is added.
                if(coreBillIds.size() > 1) {
                    String errorMessageTemplate = ResManager.loadKDString("含质保金的财务应收单，不允许存在多个不同的核心单据，请检查。", "FinArPremiumCoreBillIdValidator_0", "fi-ar-opplugin", new Object[0]);
                    String message = String.format(errorMessageTemplate, bill.getString("billno"));
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }

    }
}
