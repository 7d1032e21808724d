/*
 * Checks that the entry amounts of each premium receivable bill add up to the premium amount of
 * its source receivable bill. getSourcePremiums first gathers the sourcebillid of every premium
 * bill in the batch and loads the source premiums with one query. validate then sums e_recamount
 * per premium bill and compares it with that map. Bills that are not premium bills are never
 * examined.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 质保金应收单的应收金额必须等于其上游应收单的“质保金”金额
 */
public class FinArPremiumValidator  extends AbstractExecControlValidator {


    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<String>(4);
        selector.add("ispremium");
        selector.add("sourcebillid");
        selector.add("entry.e_recamount");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate() {
        Map<Long, BigDecimal> sourcePremiums = getSourcePremiums();
        // No premium bills in the batch, or none of their sources found, so no bill can be
        // checked.
        if(sourcePremiums.size() == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if(bill.getBoolean("ispremium")) {
                String sourceBillId = bill.getString("sourcebillid");
                BigDecimal premium = BigDecimal.ZERO;
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for(DynamicObject row: entry) {
                    // The receivable amount is the sum of e_recamount over all entry rows,
                    // starting from zero, so a bill with no rows sums to zero.
                    premium = premium.add(row.getBigDecimal("e_recamount"));
                }
                // sourcebillid must parse as a long. A source that is not among the queried bills
                // gives null and is skipped, as when no source is found at all.
                BigDecimal sourcePremium = sourcePremiums.get(Long.valueOf(sourceBillId));
                // compareTo ignores scale, so 100.00 and 100 are equal. Example: a source premium
                // of 100 against rows of 60 and 30 gives 90, which is not equal, so the error is
                // added.
                if(sourcePremium != null && sourcePremium.compareTo(premium) != 0) {
                    String errorMessageTemplate = ResManager.loadKDString("质保金单据%S应收金额与上游财务应收单质保金金额不一致，请修改。", "FinArPremiumValidator_0", "fi-ar-opplugin", new Object[0]);
                    String message = String.format(errorMessageTemplate, bill.getString("billno"));
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }

    }

    private Map<Long, BigDecimal> getSourcePremiums(){
        // The returned map holds source bill id → premiumamt, and it is empty when no premium bill
        // is in the batch.
        Map<Long, BigDecimal> sourcePremium = new HashMap<Long, BigDecimal>(8);
        List<Long> sourcebillids = new ArrayList<Long>(8);
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            if(bill.getBoolean("ispremium")){
                String sourcebillid = bill.getString("sourcebillid");
                sourcebillids.add(Long.valueOf(sourcebillid));
            }
        }
        if(sourcebillids.size() > 0) {
            // One query covers all sources; a source that several premium bills share is listed
            // more than once, but the id filter returns each matching bill once.
            DynamicObjectCollection bills = QueryServiceHelper.query("ar_finarbill", "id,premiumamt",
                    new QFilter[] {new QFilter("id","in",sourcebillids)});
            for(DynamicObject bill:bills){
                sourcePremium.put(bill.getLong("id"), bill.getBigDecimal("premiumamt"));
            }
        }
        return sourcePremium;
    }


}
