/*
 * Stops receivable bills from pushing the cumulative base-unit quantity billed against a sales
 * order line past that line's delivery upper limit. validate first totals the quantities of the
 * rows being submitted, keyed by org, sales order id and order entry id. It then loads each order
 * line's limit and the quantities already on other saved bills of the same entity, and adds those
 * into the same totals. Finally it flags every submitted row whose total exceeds its limit.
 * preparePropertys lists the fields those passes read from the submitted bills.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

public class BillSubmitSalDeliverBaseQtyValidator extends AbstractExecControlValidator {
    /**
     * 准备需要的数据
     */
    @Override
    public Set<String> preparePropertys() {
        // Fields that validate reads from the submitted bills and their entry rows.
        Set<String> selector = new HashSet<>(4);
        selector.add("entry.e_corebilltype");
        selector.add("entry.corebillid");
        selector.add("entry.corebillentryid");
        selector.add("entry.e_baseunitqty");
        selector.add("billno");
        selector.add("sourcebilltype");
        return selector;
    }

    /**
     * 校验主逻辑
     */
    @Override
    public void validate() {

        Set<Long> corebillIds = new HashSet<>(16);//缓存所有销售订单单据id
        Map<String, BigDecimal> salUpLimitQtyMap = new HashMap<>(16);//依据组织+销售订单+分录id，缓存发货上限数量
        // The entity type is taken from the first bill alone, so the whole batch is treated as one
        // type; it picks which saved bills are queried and which error message is used.
        String entityName = this.dataEntities[0].getDataEntity().getDataEntityType().getName();//根据单据类型，判断是暂估应收单还是财务应收单
        Set<Long> orgIds = new HashSet<>(16);//所有组织
        Map<String, BigDecimal> submittedQtyMap = new HashMap<>(16);//依据组织+销售订单+分录id，汇总基本单位数量

        //收集数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            // Bills whose source type is ar_finarbill are left out of both the totals and the
            // final check.
            if ("ar_finarbill".equals(sourceBillType)) {//自上而生成不校验
                continue;
            }
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (!"sm_salorder".equals(row.getString("e_corebilltype"))) {//仅对销售订单核心单据处理
                    continue;
                }

                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                //核心单据或核心单据分录id为空的不处理
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                // Only order ids from rows that pass the filters are collected, and they bound
                // both later queries.
                corebillIds.add(coreBillId);

                //按照组织+源单+源单分录id，汇总基本单位数量
                String key = orgId + "_" + coreBillId + "_" + coreBillEntryId;
                // Key example: org 100, order 200, entry 300 gives "100_200_300"; two submitted
                // rows with that key and quantities 30 and 20 sum to 50.
                BigDecimal baseQty = row.getBigDecimal("e_baseunitqty");

                BigDecimal hadSubmitQty = submittedQtyMap.get(key);
                BigDecimal salSubmitQty;
                if (hadSubmitQty == null) {
                    salSubmitQty = baseQty;
                } else {
                    salSubmitQty = baseQty.add(submittedQtyMap.get(key));
                }
                submittedQtyMap.put(key, salSubmitQty);
            }
        }


        // With no qualifying sales order rows there is nothing to compare, so both queries are
        // skipped.
        if (corebillIds.size() == 0) {
            return;
        }

        //根据主键查询销售订单上分录的发货上限数量
        DynamicObjectCollection salOrders = QueryServiceHelper.query("sm_salorder", "id,billentry.entrysettleorg,billentry.deliverbaseqtyup,billentry.id",
                new QFilter[]{new QFilter("id", "in", corebillIds)});
        //按结算组织缓存上限数量
        for (DynamicObject salBill : salOrders) {
            // The limit is keyed by the order line's settlement org, so it only matches a
            // submitted row whose bill org equals that settlement org; rows without a matching
            // limit pass unchecked.
            String key = salBill.getLong("billentry.entrysettleorg") + "_" + salBill.getLong("id") + "_" + salBill.getLong("billentry.id");
            salUpLimitQtyMap.put(key, salBill.getBigDecimal("billentry.deliverbaseqtyup"));
        }

        QFilter coreBillFilter = new QFilter("entry.corebillid", "in", corebillIds);//所有核心单据
        QFilter statusFilter = new QFilter("billstatus", "!=", "A");//暂存的单据不算设置的超交数
        QFilter orgFilter = new QFilter("org.id", "in", orgIds);//根据组织过滤

        DynamicObjectCollection bills;
        if ("ar_busbill".equals(entityName)) {//暂估应收
            bills = QueryServiceHelper.query(entityName, "org,entry.corebillid,entry.corebillentryid,entry.e_baseunitqty",
                    new QFilter[]{coreBillFilter, orgFilter, statusFilter});
        } else {//财务应收 自上而生成的不算
            QFilter srcBillTypeFilter = new QFilter("sourcebilltype", "!=", "ar_finarbill");//自上而生成的不管
            QFilter writtenFilter = new QFilter("iswrittenoff", "=", false);//未冲销的
            QFilter hadWrittenFilter = new QFilter("hadwrittenoff", "=", false);//未被冲销的
            bills = QueryServiceHelper.query(entityName, "org,entry.corebillid,entry.corebillentryid,entry.e_baseunitqty",
                    new QFilter[]{coreBillFilter, orgFilter, statusFilter, srcBillTypeFilter, writtenFilter, hadWrittenFilter});
        }

        //组织汇总基本单位核心单据数量
        for (DynamicObject bill : bills) {
            // Saved quantities are added onto the submitted totals under the same key, e.g. 50
            // submitted plus 80 already saved gives 130; keys for order lines no submitted row
            // refers to are never read.
            String key = bill.getLong("org") + "_" + bill.getLong("entry.corebillid") + "_" + bill.getLong("entry.corebillentryid");
            BigDecimal baseQty = bill.getBigDecimal("entry.e_baseunitqty");

            BigDecimal salSubmittedQty = submittedQtyMap.get(key);
            if (salSubmittedQty == null) {
                submittedQtyMap.put(key, baseQty);
            } else {
                submittedQtyMap.put(key, baseQty.add(salSubmittedQty));
            }
        }

        //判断是否超发
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            Long orgId = bill.getLong("org.id");
            // Same skip rules as the collection pass, so only rows that were totalled are checked.
            if ("ar_finarbill".equals(sourceBillType)) {//自上而生成不校验
                continue;
            }

            String billNo = bill.getString("billno");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (!"sm_salorder".equals(row.getString("e_corebilltype"))) {//仅对销售订单核心单据处理
                    continue;
                }

                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                String key = orgId + "_" + coreBillId + "_" + coreBillEntryId;

                // 上限数量
                BigDecimal coreUpLimitQty = salUpLimitQtyMap.get(key);

                // 已提数量
                BigDecimal coreSumBaseQty = submittedQtyMap.get(key);

                // Magnitudes are compared, so a total of -130 against a limit of 100 fails just as
                // 130 does; a row with no limit or no total is skipped, and with the numbers above
                // 130 > 100 adds an error naming the bill number and the row's seq.
                if (coreUpLimitQty != null && coreSumBaseQty != null &&
                        coreSumBaseQty.abs().compareTo(coreUpLimitQty.abs()) > 0) {
                    int seq = row.getInt("seq");
                    String errorMessageTemplate;
                    if ("ar_busbill".equals(entityName)) {//暂估应收
                        errorMessageTemplate = String.format(ResManager.loadKDString("暂估应收单%1$s：第%2$s行，按销售订单查询的暂估应收单累计数量已超发货上限数量，请修改。",
                                "BillSubmitSalDeliverBaseQtyValidator_0", "fi-ar-opplugin"), billNo, seq);
                    } else {
                        errorMessageTemplate = String.format(ResManager.loadKDString("财务应收单%1$s：第%2$s行，按销售订单查询的财务应收单累计数量已超发货上限数量，请修改。",
                                "BillSubmitSalDeliverBaseQtyValidator_1", "fi-ar-opplugin"), billNo, seq);
                    }
                    String message = String.format(errorMessageTemplate, bill.getString("billno"));
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
