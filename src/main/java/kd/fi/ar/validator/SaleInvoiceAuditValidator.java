/*
 * Before sales invoices are audited, checks invoices whose source bill type is neither
 * ar_finarbill nor ar_invoice. When the org's parameter ar_001 is true, a code rule for
 * ar_finarbill must exist in that org, or a message is added. Both the parameter reads and the
 * code-rule lookups are cached per org.
 */
package kd.fi.ar.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;

/**
 * 销售发票审核校验
 **/
public class SaleInvoiceAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();

        Map<Long, Boolean> paramMap = new HashMap<>(8);
        for(ExtendedDataEntity data : datas){

            DynamicObject invoice = data.getDataEntity();

            String sourceBillType = invoice.getString("sourcebilltype");
            if ("ar_finarbill".equals(sourceBillType) || "ar_invoice".equals(sourceBillType)) {
                continue;
            }

            long orgId = invoice.getLong("org.id");

            // paramMap caches by org, so each org's parameter is read once per validate call.
            boolean autopush = paramMap.computeIfAbsent(orgId, e -> SystemParameterHelper.getParameterBoolean(orgId, "ar_001")).booleanValue();
            if(autopush){
                // 是否存在编码规则
                boolean hasNumber = hasNumber("ar_finarbill", orgId);
                if (!hasNumber) {
                    addMessage(data, ResManager.loadKDString("下游单据没有编码规则，无法生成相应单据。", "SaleInvoiceAuditValidator_0",
                            "fi-ar-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Instance field keyed "entityKey-orgId", so cached results persist across validate calls on
     * the same validator.
     */
    private Map<String, Boolean> hasNumberMap = new HashMap<>();

    /**
     * 判断：是否存在编码规则
     *
     * @param entityKey 单据标识
     * @param orgPk 组织
     * @return 存在编码规则：true，没有：false
     */
    private boolean hasNumber(String entityKey, long orgPk) {

        String key = entityKey + "-" + orgPk;
        if (hasNumberMap.get(key) != null) {
            return hasNumberMap.get(key).booleanValue();
        }

        // A blank new bill is built only so the code-rule check has an object of that entity to
        // test against the org.
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityKey);
        boolean hasNumber = CodeRuleServiceHelper.isExist(entityKey, newBill, String.valueOf(orgPk));

        hasNumberMap.put(key, hasNumber);

        return hasNumber;

    }

}
