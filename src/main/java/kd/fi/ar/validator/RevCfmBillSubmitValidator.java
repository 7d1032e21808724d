/*
 * Checks revenue confirmation bills on submit, adding an error message for each failed rule with
 * no early exit, so one bill can collect several messages. prepareData runs first and loads the
 * isbasedonamt flag of every source bill of type ar_finarbill or ar_revcfmbill, using at most two
 * queries for the whole batch. For each bill, validate then compares its own
 * payproperty.isbasedonamt with its source's flag. It also checks the confirmation ratio range,
 * except for bill type "ar_revcfmbill_borrowar_BT_S", and requires a ratio when the confirmation
 * way is "RATE".
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class RevCfmBillSubmitValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<Long, Boolean> paramMap = prepareData(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billtype = bill.getString("billtype.number");
            // The range is checked on the absolute value, so 100 and -100 pass while 100.5 or -101
            // fail; the bill type named here skips only this check.
            if (!"ar_revcfmbill_borrowar_BT_S".equals(billtype)
                    && bill.getBigDecimal("confirmrate").abs().compareTo(new BigDecimal(100)) > 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("表头的收入确认比例(%)必须大于等于-100并且小于等于100，请修改。",
                                "RevCfmBillSubmitValidator_1", "fi-ar-opplugin", new Object[0]));
            }
            // Only bills sourced from these two types are compared, and the map from prepareData
            // holds ids of both source types together.
            if ("ar_finarbill".equals(bill.getString("sourcebilltype"))
                    || "ar_revcfmbill".equals(bill.getString("sourcebilltype"))) {
                Boolean srcIsBasedonAmt = paramMap.get(bill.getLong("sourcebillid"));
                // If the source is not found, only this comparison is skipped; the ratio-filled
                // check below still runs. "!a == b" is true exactly when the flags differ, so an
                // error is raised whenever the bill's flag and the source's flag disagree.
                if(srcIsBasedonAmt != null && !bill.getBoolean("payproperty.isbasedonamt") == srcIsBasedonAmt){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("收入确认单.款项性质.是否金额基准需与上游单据保持一致，请修改后提交。",
                                    "RevCfmBillSubmitValidator_0", "fi-ar-opplugin", new Object[0]));
                }
            }
            String confirmWay = bill.getString("confirmway");
            // Only the "RATE" confirmation way requires a ratio, and what counts as empty is
            // decided by EmptyUtils.isEmpty.
            if ("RATE".equals(confirmWay)) {
                BigDecimal confirmrate = bill.getBigDecimal("confirmrate");
                if (EmptyUtils.isEmpty(confirmrate)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“收入确认比例(%)”。",
                                    "RevCfmBillSubmitValidator_2", "fi-ar-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Maps each found source bill id to its payproperty.isbasedonamt flag. Each query runs only if
     * some bill in the batch has that source type. A source id with no matching row gets no entry,
     * which validate reads as null and skips, and repeated source ids across bills yield a single
     * entry.
     */
    private Map<Long, Boolean> prepareData(ExtendedDataEntity[] dataEntities) {
        Map<Long,Boolean> paramMap = new HashMap<>(8);
        List<Long> srcFinIds= Stream.of(dataEntities).filter(dataEntity -> "ar_finarbill".equals(dataEntity.getDataEntity().getString("sourcebilltype"))).map(dataEntity -> dataEntity.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        if(!srcFinIds.isEmpty()){
            QFilter qf = new QFilter("id", "in", srcFinIds);
            DynamicObjectCollection finBillCollection = QueryServiceHelper.query("ar_finarbill", "id,payproperty.isbasedonamt", new QFilter[]{qf});
            for (DynamicObject finBill : finBillCollection) {
                paramMap.put(finBill.getLong("id"), finBill.getBoolean("payproperty.isbasedonamt"));
            }
        }
        List<Long> srcRevcfmIds= Stream.of(dataEntities).filter(dataEntity -> "ar_revcfmbill".equals(dataEntity.getDataEntity().getString("sourcebilltype"))).map(dataEntity -> dataEntity.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        if(!srcRevcfmIds.isEmpty()){
            QFilter qf = new QFilter("id", "in", srcRevcfmIds);
            DynamicObjectCollection revcfmBillCollection = QueryServiceHelper.query("ar_revcfmbill", "id,payproperty.isbasedonamt", new QFilter[]{qf});
            for (DynamicObject revcfmBill : revcfmBillCollection) {
                paramMap.put(revcfmBill.getLong("id"), revcfmBill.getBoolean("payproperty.isbasedonamt"));
            }
        }
        return paramMap;
    }
}
