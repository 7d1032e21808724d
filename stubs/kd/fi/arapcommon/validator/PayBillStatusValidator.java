// Replacement for the shared AR/AP library's check of the receipt/payment bills pushed from a bill before unaudit.
package kd.fi.arapcommon.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * A bill can be unaudited only while the receipt bills (AR: cas_recbill; AP: cas_paybill) pushed from
 * it are still saved (billstatus A): the unaudit deletes those, but not submitted or audited ones.
 */
public class PayBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String entity = getEntityKey() == null ? "ar_finarbill" : getEntityKey();
        final String payEntity = entity.startsWith("ap_") ? "cas_paybill" : "cas_recbill";
        for (final ExtendedDataEntity data : getDataEntities()) {
            final long id = data.getDataEntity().getLong("id");
            if (id == 0L) {
                continue;
            }
            final Map<String, ? extends Set<Long>> targets = BFTrackerServiceHelper.findTargetBills(entity, new Long[] {id});
            final Set<Long> payIds = targets == null ? null : targets.get(payEntity);
            if (payIds == null || payIds.isEmpty()) {
                continue;
            }
            for (final DynamicObject pay : QueryServiceHelper.query(payEntity, "id,billno,billstatus",
                    new QFilter[] {new QFilter("id", "in", payIds)})) {
                if (!"A".equals(pay.getString("billstatus"))) {
                    addErrorMessage(data, ResManager.loadKDString("单据%1$s下游的收付款单%2$s已提交或审核，不能反审核。",
                            "PayBillStatusValidator_0", "fi-arapcommon", data.getBillNo(), pay.getString("billno")));
                }
            }
        }
    }
}
