/*
 * Checks adjustment bills whose source is a financial receivable bill, in two passes over the same
 * entities. The first pass collects source ids so all sources load in one query. The second pass
 * checks each qualifying bill against its source and adds at most one error per bill. Bills of
 * another bill type, with another source type or with source id 0 are skipped in both passes.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 借贷项调整单提交校验：源财务应收单须存在、已审核、未冲销，冲减金额不能超过源单未占用金额
 */
public class FinArAdjustValidator extends AbstractValidator {

    private static final String ADJUST_BILLTYPE = "arfin_borrowar_BT_S";

    @Override
    public void validate() {
        final Set<Long> srcIds = new HashSet<>(8);
        for (ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (isAdjustFromFinAr(bill)) {
                srcIds.add(bill.getLong("sourcebillid"));
            }
        }
        // When no entity qualifies there is nothing to load, and validation ends here.
        if (srcIds.isEmpty()) {
            return;
        }
        final Map<Long, DynamicObject> srcMap = new HashMap<>(srcIds.size());
        // Only the fields read below are loaded, including e_lockedamt from the entry rows.
        for (DynamicObject src : BusinessDataServiceHelper.load("ar_finarbill",
                "id,billno,billstatus,recamount,hadwrittenoff,entry.e_lockedamt",
                new QFilter[]{new QFilter("id", "in", srcIds)})) {
            srcMap.put(src.getLong("id"), src);
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (!isAdjustFromFinAr(bill)) {
                continue;
            }
            final DynamicObject src = srcMap.get(bill.getLong("sourcebillid"));
            // Each failed check adds one message and moves on to the next bill, so later checks
            // are not run for it.
            if (src == null) {
                addErrorMessage(data, ResManager.loadKDString("借贷项调整单的源财务应收单不存在。",
                        "FinArAdjustValidator_0", "fi-ar-opplugin"));
                continue;
            }
            final String srcNo = src.getString("billno");
            if (!"C".equals(src.getString("billstatus"))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("源财务应收单%s未审核，不能提交借贷项调整单。",
                        "FinArAdjustValidator_1", "fi-ar-opplugin"), srcNo));
                continue;
            }
            if (src.getBoolean("hadwrittenoff")) {
                addErrorMessage(data, String.format(ResManager.loadKDString("源财务应收单%s已被冲销，不能提交借贷项调整单。",
                        "FinArAdjustValidator_2", "fi-ar-opplugin"), srcNo));
                continue;
            }
            final BigDecimal srcAmt = src.getBigDecimal("recamount");
            final BigDecimal adjAmt = bill.getBigDecimal("recamount");
            // 只有冲减源单（方向相反）时才占用源单金额
            if (adjAmt.signum() == 0 || adjAmt.signum() == srcAmt.signum()) {
                continue;
            }
            BigDecimal locked = BigDecimal.ZERO;
            for (DynamicObject row : src.getDynamicObjectCollection("entry")) {
                locked = locked.add(row.getBigDecimal("e_lockedamt").abs());
            }
            // Example: a source recamount of -1000 with locked amounts 200 and -100 gives locked
            // 300 and canAdjust 700. An adjustment of 800 then fails and 700 passes.
            final BigDecimal canAdjust = srcAmt.abs().subtract(locked);
            if (adjAmt.abs().compareTo(canAdjust) > 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("调整金额%1$s超过源财务应收单%2$s的可冲减金额%3$s。",
                        "FinArAdjustValidator_3", "fi-ar-opplugin"), adjAmt.abs().toPlainString(), srcNo,
                        canAdjust.toPlainString()));
            }
        }
    }

    /**
     * A source id of 0 means no source bill, so such bills are never validated here.
     */
    private static boolean isAdjustFromFinAr(final DynamicObject bill) {
        return ADJUST_BILLTYPE.equals(bill.getString("billtype.number"))
                && "ar_finarbill".equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") != 0L;
    }
}
