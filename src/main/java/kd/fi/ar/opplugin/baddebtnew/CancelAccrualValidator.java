/*
 * Checks each record before a reverse accrual and attaches at most one combined error message per
 * record. It loads, in batch, the accrued ar_baddebtaccrue records of all involved orgs, grouped
 * per org with the latest period first, and the ar_init row of each org, keyed by org id. An
 * opening-data record fails while a later accrued period exists. A period record fails if its
 * period is before the org's current period or is not the latest accrued period. Any record fails
 * if a voucher-generated preparation bill exists for its org and period. A record with status "0"
 * gets only the not-accrued message.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 计提反计提校验器
 *
 */
public class CancelAccrualValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Records without an org are left out of the batch queries.
        Set<Long> orgIds = new HashSet<>(2);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            if (!ObjectUtils.isEmpty(org)) {
                orgIds.add(org.getLong("id"));
            }
        }
        // Only accrued records (status "1") count here. The results are sorted by period
        // descending, so each org's list starts with its latest accrued record.
        DynamicObject[] accrues = BusinessDataServiceHelper.load("ar_baddebtaccrue",
                "org,period", new QFilter[]{
                        new QFilter("org", "in", orgIds),
                        new QFilter("accrualstatus", "=", "1")
                }, "period desc");
        Map<Long, List<DynamicObject>> lastPeriodMap = new HashMap<>(2);
        for (DynamicObject accrue : accrues) {
            long orgId = accrue.getLong("org.id");
            List<DynamicObject> orgAccrues = lastPeriodMap.get(orgId);
            if (orgAccrues == null) {
                List<DynamicObject> newOrgAccrues = new ArrayList<>(1);
                newOrgAccrues.add(accrue);
                lastPeriodMap.put(orgId, newOrgAccrues);
            } else {
                orgAccrues.add(accrue);
                lastPeriodMap.put(orgId, orgAccrues);
            }
        }
        // 加载初始化
        DynamicObject[] initDatas = BusinessDataServiceHelper.load("ar_init", getSelectors(), new QFilter[]{
                new QFilter("org", "in", orgIds)
        });
        // Collectors.toMap throws IllegalStateException when two ar_init rows share an org id, so
        // there must be one init row per org.
        Map<Long, DynamicObject> initDataMap = Arrays.stream(initDatas).collect(Collectors.toMap(e -> e.getLong("org.id"), e -> e));
        for (ExtendedDataEntity entity : dataEntities) {
            List<String> errorMessageList = new ArrayList<>(8);
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            // Without a period, the record is matched on period id 0 and shown with the localized
            // opening-period label.
            Long periodId = 0L;
            String periodName = ResManager.loadKDString("期初","CancelAccrualValidator_6", "fi-ar-opplugin", new Object[0]);
            DynamicObject period = data.getDynamicObject("period");
            if (period != null) {
                periodId = period.getLong("id");
                periodName = period.getString("name");
            }
            long orgId = org.getLong("id");
            boolean isPeriod = data.getBoolean("isperiod");
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter periodFilter = new QFilter("period", "=", periodId);
            // initData supplies curperiod for the check against the org's current period.
            DynamicObject initData = initDataMap.get(orgId);
            List<DynamicObject> orgAccrues = lastPeriodMap.get(orgId);
            // hasData is true only when the org has at least one accrued record.
            boolean hasData = !EmptyUtils.isEmpty(orgAccrues);
            // 期初
            if (isPeriod) {
                // Opening accrual may be undone only while the org's latest accrued record has no
                // period; one accrued record that has a period blocks it.
                if (hasData && EmptyUtils.isNotEmpty(orgAccrues.get(0).getDynamicObject("period"))) {
                    errorMessageList.add(ResManager.loadKDString(
                            "存在其他期间已计提记录时，不能取消期初计提。",
                            "CancelAccrualValidator_5", "fi-ar-opplugin", new Object[0]));
                }
            } else if (hasData) {
                // Both period checks run only when the org has accrued records. This one rejects a
                // period that is before curperiod in ar_init.
                Boolean isBeforeCurrentPeriod = PeriodHelper.before(period, initData.getDynamicObject("curperiod"));
                if (isBeforeCurrentPeriod) {
                    errorMessageList.add(ResManager.loadKDString("已结账期间下的坏账准备单不可取消。",
                            "CancelAccrualValidator_0", "fi-ar-opplugin", new Object[0]));
                }
                // The record's period must be on or after the org's latest accrued period, so
                // reversal goes from the newest period backwards; for example, with periods 5 and
                // 4 accrued, reversing 4 fails until 5 is reversed.
                if (!PeriodHelper.afterEquals(period, orgAccrues.get(0).getDynamicObject("period"))) {
                    errorMessageList.add(ResManager.loadKDString("反计提要按期间从后往前依次取消。",
                            "CancelAccrualValidator_1", "fi-ar-opplugin", new Object[0]));
                }
            }
            // 校验是否存在已生成凭证的坏账准备单
            QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
            // Runs one existence query per record, on the same org and period filters that
            // CancelAccrualOp uses to delete bills.
            boolean hasVoucherPrepareBill = QueryServiceHelper.exists("ar_baddebtpreparebill",
                    new QFilter[]{
                            orgFilter, periodFilter, isVoucherFilter
                    });
            if (hasVoucherPrepareBill) {
                errorMessageList.add(ResManager.loadKDString(
                        "存在已生成凭证的坏账准备单，请删除后重试。",
                        "CancelAccrualValidator_2", "fi-ar-opplugin", new Object[0]));
            }
            String accrualstatus = data.getString("accrualstatus");
            // 如果不是已计提
            if ("0".equals(accrualstatus)) {
                // Clearing first makes the not-accrued message the only one reported, even when
                // other checks also failed.
                errorMessageList.clear();
                errorMessageList.add(ResManager.loadKDString(
                        "只有已计提的数据才允许反计提。",
                        "CancelAccrualValidator_4", "fi-ar-opplugin", new Object[0]));
            }
            if (EmptyUtils.isNotEmpty(errorMessageList)) {
                StringBuilder errorInfo = new StringBuilder();
                // The org name and period name form a prefix, and the messages are appended after
                // it without separators, giving one error per record.
                errorInfo.append(String.format(ResManager.loadKDString(
                        "组织：%1$s，期间：%2$s。",
                        "CancelAccrualValidator_3", "fi-ar-opplugin", new Object[0]),
                        org.getString("name"
                        ), periodName));
                for (String errorMessage : errorMessageList) {
                    errorInfo.append(errorMessage);
                }
                addErrorMessage(entity, errorInfo.toString());
            }
        }
    }

    /**
     * org is in the field list so that the init rows can be keyed by org.id above.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("isfinishinit");
        selectors.add("startperiod");
        selectors.add("curperiod");
        selectors.add("org");
        return String.join(",", selectors);
    }
}
