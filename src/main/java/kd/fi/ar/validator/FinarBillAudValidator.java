/*
 * Validation is empty; the class only offers a lookup that reports whether a code rule exists for
 * an entity in an org, caching each answer per instance.
 */
package kd.fi.ar.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

@Deprecated
public class FinarBillAudValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

    /**
     * Keys join entity and org, e.g. "ar_finarbill-100"; the cache lives only as long as this
     * validator.
     */
    private Map<String, Boolean> hasNumberMap = new HashMap<>(2);

    @Deprecated
    public boolean hashNumber(String entityKey, long orgPk) {
        //是否已缓存
        String key = entityKey + "-" + orgPk;
        // A cached false is non-null, so it is also returned without a new lookup.
        if (hasNumberMap.get(key) != null) {
            return hasNumberMap.get(key);
        }
        // A blank new object of the entity is built only to be passed to the code rule check, with
        // the org id as a string.
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityKey);
        boolean hasNumber = CodeRuleServiceHelper.isExist(entityKey, newBill, String.valueOf(orgPk));
        hasNumberMap.put(key, hasNumber);
        return hasNumber;
    }
}
