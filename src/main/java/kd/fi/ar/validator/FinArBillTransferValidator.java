/*
 * Checks that a selection of financial receivable bills ("ar_finarbill") can go through a credit
 * transfer together. The first selected bill is the baseline, and it must have a number rule. All
 * selected bills are then reloaded and must share one "is based on amount" flag, one sign of
 * receivable amount, and the baseline's bill type, contact type, org, receiving org and currency.
 * Any mismatch puts the same error on every bill and stops. Bills that pass are checked one at a
 * time, and a failing bill gets an error only on itself.
 */
package kd.fi.ar.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * Errors go on individual data entities through addErrorMessage, while setAllError puts one
 * message on every selected entity.
 */
public class FinArBillTransferValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // 选中应收单id集合
        Set<Object> billIds = Arrays.stream(datas).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
        // 第一个单据，暂且叫基准单据 后续所有单据需要将基准单据进行对比
        DynamicObject firstFinArBill = datas[0].getDataEntity();
        long firstBillTypeId = firstFinArBill.getLong("billtype.id");
        String firstAsstactType = firstFinArBill.getString("asstacttype");
        DynamicObject firstOrg = firstFinArBill.getDynamicObject("org");
        DynamicObject firstRecOrg = firstFinArBill.getDynamicObject("recorg");
        DynamicObject firstCurrency = firstFinArBill.getDynamicObject("currency");

        //判断单据有无编码规则，无则不允许债权转移
        if (!ArApHelper.isExistNumberRule("ar_finarbill", firstFinArBill.getLong("id"), firstOrg.getString("id"))) {
            this.setAllError(ResManager.loadKDString("财务应收单没有编码规则，不允许债权转移。", "FinArBillTransferValidator_10", "fi-ar-opplugin"));
            return;
        }
        // 直接载入所选单据 有利于后续数据的取得
        Map<Long, DynamicObject> billMap = new HashMap<>(8);
        // Only the listed fields are loaded, and the later checks read nothing else;
        // payproperty.isbasedonamt is reached through the loaded payproperty reference.
        DynamicObject[] billDatas = BusinessDataServiceHelper.load("ar_finarbill", "id,org,recorg,billtype,asstacttype,currency,entry,e_unlockamt,settlestatus,payproperty,recamount",
                new QFilter[] {new QFilter("id", "in", billIds)});
        // 是否基于金额 集合
        Set<String> isBasedOnAmtSet = new HashSet<>(2);
        // 应收金额正负 集合
        Set<Integer> amtDirection = new HashSet<Integer>(2);
        // The sets keep distinct values, so a mixed selection shows up as more than one entry; for
        // example, recamount 100 and -50 give signums {1, -1}, size 2, and a zero amount adds 0 as
        // a third direction.
        for (DynamicObject billData : billDatas) {
            billMap.put(billData.getLong("id"), billData);
            // 取所有单据中的是否基于金额 正常集合个数应该为1
            isBasedOnAmtSet.add(billData.getString("payproperty.isbasedonamt"));
            // 应收金额正负
            amtDirection.add(billData.getBigDecimal("recamount").signum());
        }
        // The size is 0 if the load returned no rows, so this check also rejects that case.
        if (isBasedOnAmtSet.size() != 1) {
            this.setAllError(ResManager.loadKDString("所选单据的款项性质“是否金额基准”不一致，请重新选择，确保单据类型、往来类型、应收组织、收款组织、结算币别、款项性质是否金额基准一致。", "FinArBillTransferValidator_7", "fi-ar-opplugin"));
            return;
        }
        // 所有单据的应收金额方向需一致
        if (amtDirection.size() != 1) {
            this.setAllError(ResManager.loadKDString("选择多张单据进行债权转移时，需确保每张单据的应收金额方向一致，请重新选择。", "FinArBillTransferValidator_9", "fi-ar-opplugin"));
            return;
        }
        // 与基准单据逐项对比，然后进行一些其他的校验
        for (ExtendedDataEntity data : datas) {
            Long billId = data.getDataEntity().getLong("id");
            DynamicObject info = billMap.get(billId);

            // 单据类型
            if (firstBillTypeId != info.getLong("billtype.id")) {
                this.setAllError(ResManager.loadKDString("所选单据的单据类型不一致，请重新选择，确保单据类型、往来类型、应收组织、收款组织、结算币、款项性质是否金额基准一致。", "FinArBillTransferValidator_0", "fi-ar-opplugin"));
                return;
            }
            // 往来类型
            if (!firstAsstactType.equals(info.getString("asstacttype"))) {
                this.setAllError(ResManager.loadKDString("所选单据的往来类型不一致，请重新选择，确保单据类型、往来类型、应收组织、收款组织、结算币、款项性质是否金额基准一致。", "FinArBillTransferValidator_1", "fi-ar-opplugin"));
                return;
            }
            // 应收组织
            if (firstOrg.getLong("id") != info.getDynamicObject("org").getLong("id")) {
                this.setAllError(ResManager.loadKDString("所选单据的应收组织不一致，请重新选择，确保单据类型、往来类型、应收组织、收款组织、结算币、款项性质是否金额基准一致。", "FinArBillTransferValidator_2", "fi-ar-opplugin"));
                return;
            }
            // 收款组织
            if (firstRecOrg.getLong("id") != info.getDynamicObject("recorg").getLong("id")) {
                this.setAllError(ResManager.loadKDString("所选单据的收款组织不一致，请重新选择，确保单据类型、往来类型、应收组织、收款组织、结算币、款项性质是否金额基准一致。", "FinArBillTransferValidator_3", "fi-ar-opplugin"));
                return;
            }
            // 结算币别
            if (firstCurrency.getLong("id") != info.getDynamicObject("currency").getLong("id")) {
                this.setAllError(ResManager.loadKDString("所选单据的结算币不一致，请重新选择，确保单据类型、往来类型、应收组织、收款组织、结算币、款项性质是否金额基准一致。", "FinArBillTransferValidator_4", "fi-ar-opplugin"));
                return;
            }
            
            // 此债权转移错误信息收集到页面
            // 要求结算状态 结算状态要 不为全部结算
            String settleStatus = info.getString("settlestatus");
            // A fully settled bill gets its own error and skips the unlocked-amount check, so it
            // never gets both messages.
            if (ARSettleStatusEnum.SETTLED.getValue().equals(settleStatus)) {
                addErrorMessage(data, ResManager.loadKDString("只有结算状态不等于全部结算时，才可以进行债权转移处理。", "FinArBillTransferValidator_6", "fi-ar-opplugin"));
                continue;
            }
            // 非全部结算下 明细行 未锁定金额 不为0
            DynamicObjectCollection detailRows = info.getDynamicObjectCollection("entry");
            // The flag stays true only if no row has a nonzero unlocked amount; an empty entry
            // collection also leaves it true, so a bill without detail rows is rejected. For
            // example, rows 0, 0, 30 set it false, and the bill passes.
            boolean isAllDetailIsZero = true;
            for (DynamicObject detailRow : detailRows) {
                if (detailRow.getBigDecimal("e_unlockamt").signum() != 0) {
                    isAllDetailIsZero = false;
                }
            }
            if (isAllDetailIsZero) {
                addErrorMessage(data, ResManager.loadKDString("明细行未锁定金额不为0，才可进行债权转移。", "FinArBillTransferValidator_8", "fi-ar-opplugin"));
            }
        }
    }

    /**
     * This reads getDataEntities again, so the message is attached to every selected entity, even
     * one that already got a per-bill error.
     */
    private void setAllError(String error) {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            this.addErrorMessage(data, error);
        }
    }

}
