/*
 * Declares the amount and quantity consistency rules checked when a revenue confirmation bill is
 * submitted. Each rule is a ValidateAndCorrectParam that the base class
 * AbstractBillSubmitAmountValidator receives through the overridden hooks. Three builders describe
 * the rules: one per entry row, one comparing header totals with entry sums, and one for
 * header-only checks, each rule tagged with a localized message. Rules on unverified and verified
 * values are added only when the inherited isInDataBase flag is true. Two post-process hooks then
 * drop the direction and absolute-value rules for bill type "ar_revcfmbill_borrowar_BT_S",
 * matching them by message text, so builders and hooks must share the same resource keys and
 * texts.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

public class RevCfmBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator{

    /**
     * Names the single entry collection "entry", the same key under which both entry builders
     * store their rule lists.
     */
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList<>(2);
        entryKeys.add("entry");
        return entryKeys;
    }

    @Override
    protected void ValidateAndCorrectParamPostProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {
        // The base post-processing runs first, and the removal below works on the list it leaves;
        // a null or any other bill type keeps every rule.
        super.ValidateAndCorrectParamPostProcess(entryParams, data);
        DynamicObject dataEntity = data.getDataEntity();
        String billtype = dataEntity.getString("billtype.number");
        // 该单据类型不做分录金额方向及绝对值校验
        if ("ar_revcfmbill_borrowar_BT_S".equals(billtype)) {
            // Rules are matched by validateInfo text reloaded from keys _4, _6, _8 and _10 of
            // buildEntryValidateParam, so changing a message or key in only one place lets the
            // rule survive. Only amount rules go: the quantity direction and absolute-value rules
            // (_5, _7, _9, _11) and the equality and zero rules still apply to this bill type.
            entryParams.removeIf(param->    ResManager.loadKDString("确认金额与金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_4", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
                    ||  ResManager.loadKDString("未核销金额与金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_6", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
                    ||  ResManager.loadKDString("确认金额绝对值大于金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_8", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
                    ||  ResManager.loadKDString("未核销金额绝对值大于金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_10", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
            );
        }
    }

    @Override
    protected void ValidateAndCorrectParamPostTotalProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {
        super.ValidateAndCorrectParamPostTotalProcess(entryParams, data);
        DynamicObject dataEntity = data.getDataEntity();
        String billtype = dataEntity.getString("billtype.number");
        // 该单据类型不做表头金额方向及绝对值校验
        if ("ar_revcfmbill_borrowar_BT_S".equals(billtype)) {
            // Removes all four header direction and absolute-value rules (_28 to _31), so for this
            // bill type the only header-only rule left is the unverified-equals-confirmed check
            // added when isInDataBase is true.
            entryParams.removeIf(param->    ResManager.loadKDString("表头确认金额与表头总金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_28", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
                    ||  ResManager.loadKDString("表头未核销金额与表头总金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_30", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
                    ||  ResManager.loadKDString("表头确认金额绝对值大于表头总金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_29", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
                    ||  ResManager.loadKDString("表头未核销金额绝对值大于表头总金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_31", "fi-ar-opplugin", new Object[0]).equals(param.getValidateInfo())
            );
        }
    }

    /**
     * Returns the per-row rules under the key "entry"; each param pairs the row field given to
     * setSrcKey with the fields given to setTarKeys and carries the message reported on failure.
     */
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>(16);
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(16);
        entryParamMap.put("entry", entryParams);
        // These four rules are added only for a bill already persisted: per their messages,
        // unverified amount and quantity must equal the confirmed ones, and verified amount and
        // quantity must be 0.
        if(isInDataBase){//已在数据库中
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unverifyamt").setTarKeys("e_confirmamt").setValidateInfo(ResManager.loadKDString("未核销金额与确认金额不相等，请检查。", "RevCfmBillSubmitAmountValidator_0", "fi-ar-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unverifyqty").setTarKeys("e_confirmqty").setValidateInfo(ResManager.loadKDString("未核销数量与确认数量不相等，请检查。", "RevCfmBillSubmitAmountValidator_1", "fi-ar-opplugin", new Object[0])));
            // No target key is set, so the source field is judged alone, against zero as the
            // message states.
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_verifiedamt").setValidateInfo(ResManager.loadKDString("已核销金额应等于0，请检查。", "RevCfmBillSubmitAmountValidator_2", "fi-ar-opplugin", new Object[0])));
            entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_verifiedqty").setValidateInfo(ResManager.loadKDString("已核销数量应等于0，请检查。", "RevCfmBillSubmitAmountValidator_3", "fi-ar-opplugin", new Object[0])));
        }
        // Direction rules, as the messages state: a row with e_amount -500 fails with e_confirmamt
        // 200 because the signs differ, and passes with -200.
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).setSrcKey("e_confirmamt").setTarKeys("e_amount").setValidateInfo(ResManager.loadKDString("确认金额与金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_4", "fi-ar-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).setSrcKey("e_confirmqty").setTarKeys("e_quantity").setValidateInfo(ResManager.loadKDString("确认数量与数量方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_5", "fi-ar-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).setSrcKey("e_unverifyamt").setTarKeys("e_amount").setValidateInfo(ResManager.loadKDString("未核销金额与金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_6", "fi-ar-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).setSrcKey("e_unverifyqty").setTarKeys("e_quantity").setValidateInfo(ResManager.loadKDString("未核销数量与数量方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_7", "fi-ar-opplugin", new Object[0])));
        // Absolute-value rules: with e_amount -500, an e_confirmamt of -600 passes the direction
        // rule above but fails here because 600 > 500, while -500 passes.
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).setSrcKey("e_confirmamt").setTarKeys("e_amount").setValidateInfo(ResManager.loadKDString("确认金额绝对值大于金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_8", "fi-ar-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).setSrcKey("e_confirmqty").setTarKeys("e_quantity").setValidateInfo(ResManager.loadKDString("确认数量绝对值大于数量绝对值，请检查。", "RevCfmBillSubmitAmountValidator_9", "fi-ar-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).setSrcKey("e_unverifyamt").setTarKeys("e_amount").setValidateInfo(ResManager.loadKDString("未核销金额绝对值大于金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_10", "fi-ar-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).setSrcKey("e_unverifyqty").setTarKeys("e_quantity").setValidateInfo(ResManager.loadKDString("未核销数量绝对值大于数量绝对值，请检查。", "RevCfmBillSubmitAmountValidator_11", "fi-ar-opplugin", new Object[0])));
        return entryParamMap;
    }

    /**
     * Each header field must equal the sum of the matching entry field, so amount 300 over rows
     * with e_amount 100 and 150 (sum 250) fails. These four rules use correctFlag true, unlike the
     * header-only rules, and none depend on isInDataBase.
     */
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        paramMap.put("entry",params);
        params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys("e_amount").setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头金额与分录金额总和不相等，请检查。", "RevCfmBillSubmitAmountValidator_12", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("localamt").setTarKeys("e_localamt").setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头总金额折本币与分录金额折本币总和不相等，请检查。", "RevCfmBillSubmitAmountValidator_13", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("confirmamt").setTarKeys("e_confirmamt").setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头确认金额与分录确认金额总和不相等，请检查。", "RevCfmBillSubmitAmountValidator_14", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("unverifyamt").setTarKeys("e_unverifyamt").setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头未核销金额与分录未核销金额总和不相等，请检查。", "RevCfmBillSubmitAmountValidator_15", "fi-ar-opplugin", new Object[0])));
        return paramMap;
    }

    /**
     * Header-only rules, all with correctFlag false; they mirror the entry amount rules but have
     * no quantity counterparts.
     */
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(16);
        if(isInDataBase){//已在数据库中
            params.add(ValidateAndCorrectParam.New().setSrcKey("unverifyamt").setTarKeys("confirmamt").setCorrectFlag(false).setValidateInfo(ResManager.loadKDString("表头未核销金额与表头确认金额不相等，请检查。", "RevCfmBillSubmitAmountValidator_27", "fi-ar-opplugin", new Object[0])));
        }
        params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).setSrcKey("confirmamt").setTarKeys("amount").setCorrectFlag(false).setValidateInfo(ResManager.loadKDString("表头确认金额与表头总金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_28", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).setSrcKey("confirmamt").setTarKeys("amount").setCorrectFlag(false).setValidateInfo(ResManager.loadKDString("表头确认金额绝对值大于表头总金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_29", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).setSrcKey("unverifyamt").setTarKeys("amount").setCorrectFlag(false).setValidateInfo(ResManager.loadKDString("表头未核销金额与表头总金额方向不一致，请检查。", "RevCfmBillSubmitAmountValidator_30", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).setSrcKey("unverifyamt").setTarKeys("amount").setCorrectFlag(false).setValidateInfo(ResManager.loadKDString("表头未核销金额绝对值大于表头总金额绝对值，请检查。", "RevCfmBillSubmitAmountValidator_31", "fi-ar-opplugin", new Object[0])));
        return params;
    }

    /**
     * Returns a new list on each call, holding exactly the field keys the three builders use: nine
     * entry keys and four header keys. It goes out of step if a rule on another field is added
     * there.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList<>();
        //分录金额相关
        lst.add("e_unverifyamt");
        lst.add("e_verifiedamt");
        lst.add("e_verifiedqty");
        lst.add("e_unverifyqty");
        lst.add("e_amount");
        lst.add("e_localamt");
        lst.add("e_confirmamt");
        lst.add("e_confirmqty");
        lst.add("e_quantity");
        //表头金额相关
        lst.add("amount");
        lst.add("localamt");
        lst.add("confirmamt");
        lst.add("unverifyamt");
        return lst;
    }
}
