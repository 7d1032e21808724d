// Replacement for the shared AR/AP library's check that a bill's period is still open for audit and unaudit.
package kd.fi.arapcommon.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * For an org with an AR (ap_ entities: AP) init record: an opening bill (isperiod) cannot be audited or
 * unaudited once the init is finished; any other bill whose bookdate (or bizdate) lies before the init's
 * current date belongs to a closed period and cannot be either.
 */
public class PeriodAuditOrUnauditValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String entity = getEntityKey() == null ? "" : getEntityKey();
        final String initEntity = entity.startsWith("ap_") ? "ap_init" : "ar_init";
        final String op = getOperateKey() != null && getOperateKey().contains("unaudit") ? "反审核" : "审核";
        final Map<Long, InitHelper> inits = new HashMap<>();
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            final long orgId = bill.getLong("org");
            if (orgId == 0L) {
                continue;
            }
            InitHelper init = inits.get(orgId);
            if (init == null) {
                init = new InitHelper(orgId, initEntity);
                inits.put(orgId, init);
            }
            if (EmptyUtils.isEmpty(init.getInitId())) {
                continue;
            }
            if (bill.getBoolean("isperiod")) {
                if (init.isFinishInit()) {
                    addErrorMessage(data, ResManager.loadKDString("单据%1$s是期初单据，已结束初始化，不能%2$s。",
                            "PeriodAuditOrUnauditValidator_0", "fi-arapcommon", data.getBillNo(), op));
                }
                continue;
            }
            final Date date = bill.getDate("bookdate") != null ? bill.getDate("bookdate") : bill.getDate("bizdate");
            final Date current = init.getCurrentDate();
            if (date != null && current != null && DateUtils.compareTo(DateUtils.getDataFormat(date, false),
                    DateUtils.getDataFormat(current, false)) < 0) {
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                addErrorMessage(data, ResManager.loadKDString("单据%1$s的记账日期%2$s早于当前期间的开始日期%3$s，所在期间已结账，不能%4$s。",
                        "PeriodAuditOrUnauditValidator_1", "fi-arapcommon", data.getBillNo(), df.format(date), df.format(current), op));
            }
        }
    }
}
