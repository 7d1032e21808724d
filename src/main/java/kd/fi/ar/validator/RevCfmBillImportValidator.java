/*
 * Validates imported revenue-confirmation bills before saving. A first pass over import-sourced
 * bills checks configured codes on entry rows, clears codes on rows that do not need them, and
 * records each bill's org id and the bill under its batch index. It then loads ar_init records for
 * those orgs and, if any exist, regroups them by org id for checkDate, which flags confirmation
 * dates earlier than the org's current date. checkBillType runs last on the same bills and checks
 * each bill type against the types registered for this entity.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.util.EmptyUtils;

public class RevCfmBillImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // May hold the same org id more than once; it is only used as the value of an in filter.
        List<Long> orgList = new ArrayList<Long>(8);
        Map<Long,ExtendedDataEntity> dataMap = new HashMap<Long,ExtendedDataEntity>();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            String billSrctype = bill.getString("billsrctype");
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                DynamicObject org = bill.getDynamicObject("org");

                // Bills are keyed by their place in the batch, so bills sharing an id (for example
                // unsaved ones) are each date- and type-checked.
                Long orgPk = (Long)org.getPkValue();
                orgList.add(orgPk);
                // Only import-sourced bills are added to dataMap, so checkDate and checkBillType
                // never see bills from other sources.
                dataMap.put((long) data.getDataEntityIndex(), data);

                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject row = entries.get(i);
                    DynamicObject material = row.getDynamicObject("e_material");
                    if(material != null){
                        String configproperty = material.getString("configproperties");
                        // 不同配置属性物料在此处处理
                        DynamicObject configuredcode = row.getDynamicObject("configuredcode");
                        // Materials with configuration property 2 need a configured code whose
                        // material number equals the row material's number; a missing code and a
                        // mismatched code each add a message.
                        if ("2".equals(configproperty)) {
                            if(EmptyUtils.isNotEmpty(configuredcode)){
                                if(!material.getString("number").equals(configuredcode.getString("material.number"))){
                                    this.addMessage(data,
                                            String.format(ResManager.loadKDString("明细第%s行，导入的“配置号”与物料不匹配。",  "RevCfmBillImportValidator_1",
                                                    "fi-ar-opplugin"),(i+1)));
                                }
                            }else{
                                this.addMessage(data,
                                        String.format(ResManager.loadKDString("明细第%s行“配置号”不能为空。",  "RevCfmBillImportValidator_2",
                                                "fi-ar-opplugin"),(i+1)));
                            }

                        } else{
                            if(EmptyUtils.isNotEmpty(configuredcode)){
                                // For any other property the configured code is cleared on the row
                                // itself, so the bill is saved without it.
                                row.set("configuredcode",null);
                            }
                        }

                    }
                }

            }
        }

        Map<Object, DynamicObject> orgDate = BusinessDataServiceHelper.loadFromCache("ar_init", "org,startdate,currentdate", new QFilter[] { new QFilter("org", "in", orgList) });
        // When no org has an ar_init record, the date check is skipped for the whole batch.
        if(!ObjectUtils.isEmpty(orgDate)){


            // 根据org分组
            Map<Long,DynamicObject> orgMap = new HashMap<Long,DynamicObject>();
            orgDate.forEach((key,value)->{
                DynamicObject org = (DynamicObject)value.get("org");
                // Re-keys the records by org id, because loadFromCache keys them by the ar_init
                // record's own id, which checkDate cannot look up by org.
                Long orgId = (Long)org.get("id");
                orgMap.put(orgId, value);
            });

            checkDate(dataMap, orgMap);
        }

        // Runs whether or not the date check ran; entityKey is the entity key inherited from the
        // validator base class.
        checkBillType( entityKey,  dataMap);




    }

    protected void checkDate(Map<Long,ExtendedDataEntity> data,Map<Long,DynamicObject> orgMap) {
        data.forEach((key,value)->{
            DynamicObject bill = value.getDataEntity();

            DynamicObject org = bill.getDynamicObject("org");
            Long orgId = org.getLong("id");
            Date valueDate = (Date)bill.get("bizdate");
            DynamicObject orgInfo = orgMap.get(orgId);
            // 组织没有初始化记录时不校验日期
            if (orgInfo == null) {
                return;
            }

            // currentdate takes precedence; startdate becomes the floor for the confirmation date
            // only when currentdate is empty.
            Date currentdate = (Date)orgInfo.get("currentdate");
            // currentdate为空时取启用日期
            if (ObjectUtils.isEmpty(currentdate)) {
                currentdate =(Date)orgInfo.get("startdate");
            }
            // Example: with currentdate empty and startdate on the 5th, the floor is the 5th, so a
            // bizdate on the 4th adds a message and one on the 5th passes. When both dates or the
            // bizdate are empty, no message is added.
            if (currentdate != null && valueDate != null && valueDate.compareTo(currentdate) < 0) {
                addMessage(value,String.format(ResManager.loadKDString("“%1$s”应晚于或等于公司当前日期“%2$s”。", "RevCfmBillImportValidator_3",
                        "fi-ar-opplugin"),ResManager.loadKDString("确认日期","RevCfmBillImportValidator_4",
                        "fi-ar-opplugin"),currentdate) );
            }

        });
    }
    /**
     * @param entityKey 标识实体
     * @param dataMap 内存数据
     */
    public void checkBillType(String entityKey,Map<Long,ExtendedDataEntity> dataMap) {

        QFilter filter = null;

        filter = new QFilter("billformid","=",entityKey);

        // Loads every bill type whose billformid matches this entity, keyed by type id.
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache( "bos_billtype", "id,number,name", filter.toArray());

        dataMap.forEach((key,value)->{
            DynamicObject bill = value.getDataEntity();
            DynamicObject billType = bill.getDynamicObject("billtype");
            if(!ObjectUtils.isEmpty(billType)) {
                Long billtypeId =(Long)(billType.get("id"));
                String number = (String)billType.get("number");

                // billTypes is keyed by the bos_billtype id loaded for this entity's billformid, so a
                // type belonging to another form is rejected.
                if(!billTypes.containsKey(billtypeId)) {
                    addMessage(value,String.format(ResManager.loadKDString("标识实体%1$s中不包含编码为:%2$s的类型。","RevCfmBillImportValidator_6",
                            "fi-ar-opplugin"),entityKey,number));
                }
            }else {
                // A bill with no type gets this message instead of the lookup.
                addMessage(value,String.format(ResManager.loadKDString("请填写单据类型。","RevCfmBillImportValidator_7",
                        "fi-ar-opplugin")));
            }
        });
    }

}
