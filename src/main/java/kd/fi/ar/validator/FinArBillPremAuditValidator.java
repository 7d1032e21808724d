/*
 * Blocks the audit of receivable bills whose premiumamt is nonzero in two cases: the ar_finarbill
 * code rule is missing for the bill's organization, or the premium amount exceeds the unsettled
 * amount in absolute value. validate checks each bill independently and can add both messages to
 * one bill. hasCodeRule answers the code-rule question and caches the answer per organization in
 * hasNumberMap.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * @description: 应收单质保金审核校验器
 */
public class FinArBillPremAuditValidator extends AbstractValidator {

    /**
     * Maps organization id to its code-rule result, kept for the validator instance's lifetime so
     * that each organization is looked up once.
     */
    private Map<Long, Boolean> hasNumberMap = new HashMap<>(2);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject finBill = data.getDataEntity();
            //判断是否配置了ar_finarbill编码规则
            BigDecimal premiumAmt = finBill.getBigDecimal("premiumamt");
            //只对质保金不为0的单据判断是否配置编码规则
            if(premiumAmt.compareTo(BigDecimal.ZERO) != 0){
                if(!hasCodeRule(finBill.getLong("id"),finBill.getLong("org.id"))){
                    addMessage(data, ResManager.loadKDString("财务应收单没有编码规则，不允许审核“质保金比例”不为0的应收单。",
                            "FinArBillPremAuditValidator_0", "fi-ar-opplugin", new Object[]{}));
                }
                BigDecimal unsettleAmt = finBill.getBigDecimal("unsettleamount");
                // Signs are ignored: a premium of -30 against an unsettled -20 fails, because 30
                // exceeds 20.
                if(premiumAmt.abs().compareTo(unsettleAmt.abs()) > 0){
                    addMessage(data, ResManager.loadKDString("质保金金额大于整单未结算金额，不允许审核。",
                            "FinArBillPremAuditValidator_1", "fi-ar-opplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * 根据单据主键和组织id判断是否存在编码规则，结果按组织缓存
     */
    private Boolean hasCodeRule(long billId,long orgPk){
        Boolean hasNumber = hasNumberMap.get(orgPk);
        if(hasNumber == null){
            // The stored bill is loaded only for the first bill of an organization, and its result
            // is reused for later bills of that organization.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "ar_finarbill");
            hasNumber = CodeRuleServiceHelper.isExist("ar_finarbill",bill,String.valueOf(orgPk));
            hasNumberMap.put(orgPk,hasNumber);
        }
        return hasNumber;
    }
}
