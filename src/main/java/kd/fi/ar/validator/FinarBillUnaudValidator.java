/*
 * Uses two queries to find which bills being unaudited appear in settlement records of a type
 * other than AUTO, either as the main bill or as an entry bill. Only records with iswrittenoff and
 * hadwrittenoff both false are counted. Each bill is then given the first failing rule: not
 * audited, written off, or manually settled.
 */
package kd.fi.ar.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;

/**
 * 财务应收单反审核校验：须为已审核、未被冲销，且不存在手工结算记录（自动结算由反审核自动取消）
 */
public class FinarBillUnaudValidator extends AbstractValidator {

    @Override
    public void validate() {
        final Set<Long> ids = new HashSet<>(8);
        for (ExtendedDataEntity data : getDataEntities()) {
            ids.add(data.getDataEntity().getLong("id"));
        }
        final Set<Long> manualSettled = new HashSet<>(8);
        final String auto = SettleTypeEnum.AUTO.getValue();
        // One filter matches the header main bill and the other matches the entry bill columns. A
        // bill counts as settled if either query finds it.
        final QFilter byMain = new QFilter("billentity", "=", "ar_finarbill").and("mainbillid", "in", ids);
        final QFilter byAsst = new QFilter("entry.e_billentity", "=", "ar_finarbill").and("entry.billid", "in", ids);
        // The same conditions are appended to both filters before the queries run.
        for (QFilter filter : new QFilter[]{byMain, byAsst}) {
            filter.and("settletype", "!=", auto).and("iswrittenoff", "=", Boolean.FALSE)
                    .and("hadwrittenoff", "=", Boolean.FALSE);
        }
        for (DynamicObject row : QueryServiceHelper.query("ar_settlerecord", "mainbillid", byMain.toArray())) {
            manualSettled.add(row.getLong("mainbillid"));
        }
        for (DynamicObject row : QueryServiceHelper.query("ar_settlerecord", "entry.billid",
                byAsst.toArray())) {
            manualSettled.add(row.getLong("entry.billid"));
        }
        // The checks run in order, so an unaudited bill is reported only for its status, even if
        // it is also settled.
        for (ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("只有已审核的财务应收单才能反审核。",
                        "FinarBillUnaudValidator_0", "fi-ar-opplugin"));
            } else if (bill.getBoolean("hadwrittenoff")) {
                addErrorMessage(data, ResManager.loadKDString("财务应收单已被冲销，不能反审核。",
                        "FinarBillUnaudValidator_1", "fi-ar-opplugin"));
            } else if (manualSettled.contains(bill.getLong("id"))) {
                addErrorMessage(data, ResManager.loadKDString("财务应收单存在手工结算记录，请先取消结算。",
                        "FinarBillUnaudValidator_2", "fi-ar-opplugin"));
            }
        }
    }
}
