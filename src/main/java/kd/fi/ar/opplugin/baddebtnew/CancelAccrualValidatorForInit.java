/*
 * Validates reversing initialization for records that carry org and curperiod. It loads
 * ar_baddebtaccrue records of every status for the involved orgs, grouped per org with the latest
 * period first. It also collects the orgs that have a voucher-generated preparation bill with
 * period id 0. A record fails when its org's latest accrual record has a period later than the
 * record's curperiod. It also fails when its org is in the voucher set. All errors of a record are
 * joined behind a prefix with the org name and the fixed opening-period label.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class CancelAccrualValidatorForInit extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(2);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            if (!ObjectUtils.isEmpty(org)) {
                orgIds.add(org.getLong("id"));
            }
        }
        // Records of any status count here. The results are sorted by period descending, so
        // each org's list starts with its latest record.
        DynamicObject[] accrues = BusinessDataServiceHelper.load("ar_baddebtaccrue",
                "org,period", new QFilter[]{
                        new QFilter("org", "in", orgIds)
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
        // A single query covers all orgs, and period id 0 selects the bills stored without a
        // period.
        DynamicObjectCollection voucherAccruals = QueryServiceHelper.query("ar_baddebtpreparebill",
                "id,org", new QFilter[]{
                        new QFilter("org", "in", orgIds),
                        new QFilter("isvoucher", "=", Boolean.TRUE),
                        new QFilter("period", "=", 0L)
                });
        // Only the org ids are kept, so the check per record is a set lookup instead of a query.
        Set<Long> voucherOrgs = voucherAccruals.stream()
                .map(voucherAccrual -> voucherAccrual.getLong("org.id"))
                .collect(Collectors.toSet());
        for (ExtendedDataEntity entity : dataEntities) {
            List<String> errorMessageList = new ArrayList<>(8);
            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            // The period compared here is the entity's own curperiod field.
            DynamicObject period = data.getDynamicObject("curperiod");
            long orgId = org.getLong("id");
            List<DynamicObject> orgAccrues = lastPeriodMap.get(orgId);
            boolean hasData = !EmptyUtils.isEmpty(orgAccrues);
            if (hasData) {
                DynamicObject lastPeriodDO = orgAccrues.get(0).getDynamicObject("period");
                // The check is skipped when the latest accrual has no period or the entity has no
                // curperiod. For example, a latest accrual in period 6 fails a curperiod of 5 and
                // passes a curperiod of 6.
                if (lastPeriodDO != null && period != null) {
                    if (!PeriodHelper.afterEquals(period, lastPeriodDO)) {
                        errorMessageList.add(ResManager.loadKDString("其他期间存在坏账准备单，无法反初始化。",
                                "CancelAccrualValidatorForInit_1",
                                "fi-ar-opplugin", new Object[0]));
                    }
                }
            }
            boolean hasVoucherPrepareBill = voucherOrgs.contains(orgId);
            if (hasVoucherPrepareBill) {
                errorMessageList.add(ResManager.loadKDString("存在已生成凭证的坏账准备单，请删除后重试。",
                        "CancelAccrualValidator_2", "fi-ar-opplugin", new Object[0]));
            }
            if (EmptyUtils.isNotEmpty(errorMessageList)) {
                StringBuilder errorInfo = new StringBuilder();
                // The single %s placeholder takes the org name, and the opening-period label is
                // fixed in the message text.
                errorInfo.append(String.format(ResManager.loadKDString("组织：%s，期间：期初。",
                        "CancelAccrualValidatorForInit_0",
                        "fi-ar-opplugin", new Object[0]), org.getString("name"
                )));
                for (String errorMessage : errorMessageList) {
                    errorInfo.append(errorMessage);
                }
                addErrorMessage(entity, errorInfo.toString());
            }
        }
    }

    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("isfinishinit");
        selectors.add("startperiod");
        selectors.add("curperiod");
        return String.join(",", selectors);
    }
}
