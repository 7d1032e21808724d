/*
 * Blocks reverse verification (un-verify) on revenue verification records that fail the listed
 * conditions. Field preparation loads every field of the bill entity plus the workflow tag fields,
 * so the validator can read the entries. The validator works in two passes over the same data
 * entities. The first gathers the linked revenue adjustment bill ids and marks those that fail the
 * close-account check on their book date. The second reports a record when the helper rejects it
 * or when any of its entries links to a marked bill.
 */
package kd.fi.ar.opplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.validator.validatorService.ArValidatorService;
import kd.fi.arapcommon.helper.ArRevUnVerifyValidatorHelper;

/**
 * @description 收入核销序时簿反核销校验服务类
 */
public class ArRevUnVerifyOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The key list is extended in place, so the framework loads all metadata fields plus the
        // tag fields added below.
        List<String> keys = e.getFieldKeys();
        String entityTypeName = this.billEntityType.getName();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityTypeName);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        keys.addAll(allFields.keySet());
        keys.add("headwfinfo_tag");
        keys.add("wfinfo_tag");
        // 取单据流程自定义字段
        keys.add("mainwfinfo_tag");
        keys.add("asswfinfo_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // One service instance is reused for every close-account check in this validation
                // run.
                ArValidatorService vService = new ArValidatorService();
                // 关联收入调整单ID集合
                Set<Long> revAdjustBillIds = new HashSet<>(8);
                // 获取核销单数据范围
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject recordBill = dataEntity.getDataEntity();
                    // 获取核销明细
                    DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        // 关联收入调整单ID
                        long revbillid = entry.getLong("revbillid");
                        if (revbillid != 0) {
                            revAdjustBillIds.add(revbillid);
                        }
                    }
                }
                // 获取关联收入调整单
                DynamicObjectCollection revAdjustBills = QueryServiceHelper.query("ar_revcfmbill",
                        "id,bookdate,org.id",
                        new QFilter[]{ new QFilter("id", "in", revAdjustBillIds),
                        });
                // 关联收入调整单是否可做反核销校验
                Set<Long> errRevAdjustBillIds = new HashSet<>(8);
                // Only the fields needed by the close-account check (id, book date, org id) are
                // queried, in one batch for all selected records.
                for(DynamicObject revAdjustBill: revAdjustBills){
                    String errorMessage = vService.closeAccountValidate(revAdjustBill, "ar_revcfmbill", "bookdate");
                    // The check signals success with an empty string, so any other text marks the
                    // bill as failing.
                    if (!"".equals(errorMessage)) {
                        errRevAdjustBillIds.add(revAdjustBill.getLong("id"));
                    }
                }
                // One combined message covers every failure cause, so a reported record does not
                // say which condition it broke.
                String errMessage = ResManager.loadKDString("不满足反核销条件，请检查以下内容："
                                + "1.核销记录未生成凭证；"
                                + "2.核销记录未被红冲；"
                                + "3.核销记录非红冲生成；"
                                + "4.核销记录生成的收入确认调整单未生成凭证；"
                                + "5.核销记录生成的收入确认调整单的记账日期所在期间未关账。",
                        "ArRevUnVerifyOp_0", "fi-ar-opplugin");
                for (ExtendedDataEntity dataEntity:this.getDataEntities()) {
                    DynamicObject recordBill = dataEntity.getDataEntity();
                    // 业务核销单和核销记录反核销校验
                    if(ArRevUnVerifyValidatorHelper.unVerifyValidator(recordBill)){
                        DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
                        // 校验生成核销记录的收入确认调整单是否满足反核销条件，没有满足条件的弹出提示
                        for (DynamicObject entry:entrys) {
                            long revbillid = entry.getLong("revbillid");
                            if(errRevAdjustBillIds.contains(revbillid)){
                                addErrorMessage(dataEntity, errMessage);
                                // Stops after the first failing link, so each record gets the
                                // message at most once.
                                break;
                            }
                        }
                    }else{
                        // The helper rejected the record, so it is reported whatever its linked
                        // adjustment bills are.
                        addErrorMessage(dataEntity, errMessage);
                    }

                }
            }
        });
    }
}
