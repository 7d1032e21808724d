/*
 * Checks the accrual records for BadDebtAccrualOp. Each org must have finished AR initialization,
 * and a record must not already be accrued. A non-opening record also needs a period, a previous
 * period equal to the org's latest accrued period, and a period end date before the org's current
 * date. ar_init and the accrued ar_baddebtaccrue rows for all selected orgs are read first into
 * two maps keyed by org id, and then the records are walked. Each failure throws KDBizException,
 * which stops the whole check instead of flagging one row.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class BadDebtAccrualOpValidator extends AbstractValidator {

    /**
     * The accrual record entity; its accrued rows give each org's latest accrued period.
     */
    private final static String entityName = "ar_baddebtaccrue";

    @Override
    public void validate() {
        final List<Long> orgIds = new ArrayList<>(8);
        // 获取组织
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject data = dataEntity.getDataEntity();
            orgIds.add(data.getLong("org.id"));
        }
        // Orgs with no ar_init row are missing from the current-date map, so their non-opening
        // records fail the current-date check below.
        final DynamicObject[] initArr = BusinessDataServiceHelper.load("ar_init", "id,org,startperiod,curperiod,currentdate", new QFilter[] { new QFilter("org", "in", orgIds) });
        final Map<Long, Date> orgAndCurrentDateMap = new HashMap<>(8);
        for (final DynamicObject init : initArr) {
            // An empty current period means the org has not ended initialization, and accrual is
            // refused for all selected records.
            if (EmptyUtils.isEmpty(init.getDynamicObject("curperiod"))) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("组织：%s 未结束初始化不允许计提", "BadDebtAccrualOpValidator_0", "fi-ar-opplugin", init.getDynamicObject("org").getString("name"))));
            }
            orgAndCurrentDateMap.put(init.getLong("org.id"), init.getDate("currentdate"));
        }
        final Map<Long, String> orgAndPreperiodMap = new HashMap<>(8);
        final QFilter orgFilter = new QFilter("org", "in", orgIds);
        final QFilter isAccrualFilter = new QFilter("accrualstatus", "=", "1");
        // Sorted by period descending, so the first row seen for each org is kept as its latest
        // accrued period. Later rows are skipped by the containsKey check, and a row with no
        // period stores "0".
        final DynamicObject[] accrues = BusinessDataServiceHelper.load(entityName, "id,org,period", new QFilter[] {orgFilter ,isAccrualFilter}, "period desc");
        for (final DynamicObject accrue : accrues) {
            final DynamicObject org = accrue.getDynamicObject("org");
            final Long orgId = org.getLong("id");
            Long periodId = 0L;
            final DynamicObject period = accrue.getDynamicObject("period");
            if (period != null) {
                periodId = period.getLong("id");
            }
            if (!orgAndPreperiodMap.containsKey(orgId)) {
                orgAndPreperiodMap.put(orgId, periodId.toString());
            }
        }
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject data = dataEntity.getDataEntity();
            final DynamicObject org = data.getDynamicObject("org");
            final Long orgId = org.getLong("id");
            final String accrualstatus = data.getString("accrualstatus");
            // Status 1 means already accrued. Opening records are checked only for this and skip
            // the period checks below.
            if ("1".equals(accrualstatus)) {
                throw new KDBizException(
                        ResManager.loadKDString("组织：%s 只有未计提的数据才允许计提", "BadDebtAccrualOpValidator_1", "fi-ar-opplugin", org.getString("name")));
            }
            final boolean isPeriod = data.getBoolean("isperiod");
            if (!isPeriod) {
                final DynamicObject period = data.getDynamicObject("period");
                if (EmptyUtils.isEmpty(period)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("请维护选中数据的计提期间", "BadDebtAccrualOpValidator_2", "fi-ar-opplugin")));
                }

                Long preperiodId = 0L;
                final DynamicObject preperiod = data.getDynamicObject("preperiod");
                if (preperiod != null) {
                    preperiodId = preperiod.getLong("id");
                }
                // An org with no accrued rows has no entry, so any previous period passes.
                // Example: a latest accrued period id of 101 lets a record with previous period
                // 101 through and rejects one with 100 or with none.
                final String orgPrePeriodId = orgAndPreperiodMap.get(orgId);
                if (orgPrePeriodId != null && !"".equals(orgPrePeriodId) && !preperiodId.equals(Long.parseLong(orgPrePeriodId))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("选中组织计提期间的上一期状态为已计提时，才允许对当前期间计提，请检查后重试。", "BadDebtAccrualOpValidator_3", "fi-ar-opplugin")));
                }
                // 判断是否关账
                final Date periodEndDate = period.getDate("enddate");
                final Date currentDate = orgAndCurrentDateMap.get(orgId);
                // The period must end strictly before the org's current date. For example, a
                // period ending Mar 31 needs a current date of Apr 1 or later. An org with no
                // current date has not closed to any date.
                if (currentDate == null || periodEndDate.compareTo(currentDate) >= 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("未关账到计提期间的结束日期，不允许计提。", "BadDebtAccrualOpValidator_4", "fi-ar-opplugin")));
                }
            }
        }
    }

}
