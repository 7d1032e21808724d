/*
 * Period handling for bad-debt accrual records. getNextAccrualPeriod steps forward by the accrual
 * frequency, and insertNextPeriodBadDebtAccrue saves a new ar_baddebtaccrue record for the period
 * it finds.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;

/**
 * 坏账计提记录的期间处理
 */
public class BadDebtAccrualHelper {

    /**
     * 按计提频率取下一计提期间：按月 1 期、按季 3 期、按半年 6 期、按年 12 期之后的期间，取不到时返回 null
     */
    public static DynamicObject getNextAccrualPeriod(final Long periodId, final String accrualFrequency) {
        final int step;
        if ("quarter".equals(accrualFrequency)) {
            step = 3;
        } else if ("halfyear".equals(accrualFrequency)) {
            step = 6;
        } else if ("year".equals(accrualFrequency)) {
            step = 12;
        } else {
            // Any other frequency, including null, steps one period, the same as monthly accrual.
            step = 1;
        }
        DynamicObject period = null;
        Long id = periodId;
        // Walks forward one period at a time; for quarter starting at period P it returns the
        // third period after P. A missing period anywhere along the way returns null rather than a
        // shorter step.
        for (int i = 0; i < step; i++) {
            period = PeriodHelper.getNextPeriod(id);
            if (period == null) {
                return null;
            }
            id = period.getLong("id");
        }
        return period;
    }

    /**
     * 新增下一期间的坏账计提记录（未计提）
     */
    public static void insertNextPeriodBadDebtAccrue(final Long orgId, final Long nextPeriodId, final Long prePeriodId,
            final long accrualSchemeId, final Boolean isPeriod, final String periodName, final Long exrateTableId) {
        final DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_baddebtaccrue");
        record.set("org", orgId);
        record.set("period", nextPeriodId);
        record.set("preperiod", prePeriodId);
        // A scheme id of 0 leaves accrualscheme unset.
        if (accrualSchemeId != 0L) {
            record.set("accrualscheme", accrualSchemeId);
        }
        record.set("isperiod", isPeriod);
        record.set("listperiod", periodName);
        record.set("exratetable", exrateTableId);
        record.set("accrualstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] { record });
    }
}
