/*
 * For reversal bills (iswrittenoff set), checks the source bill each one reverses. The source must
 * have billstatus "C" and must not already be marked hadwrittenoff. A first pass collects the
 * source ids, one query loads all the source bills, and a second pass reports per reversal bill.
 * Bills that are not reversals pass untouched.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RevcfmBillWriteOffValidator extends AbstractValidator {
    @Override
    public void validate() {
        final Map<Long,String> nonAuditSrcBillNos = new HashMap<>(16);
        final Map<Long,String> hadWriteOffSrcBillNos = new HashMap<>(16);
        final List<Long> srcBillIds = new ArrayList<>(16);
        // 被冲销的单据需要审核态
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            if(iswrittenoff) {
                srcBillIds.add(bill.getLong("sourcebillid"));
            }
        }
        // With no reversal bills in the batch, the source query is skipped.
        if(srcBillIds.size() == 0) {
            return;
        }
        DynamicObjectCollection srcBills = QueryServiceHelper.query("ar_revcfmbill","id,billno,billstatus,hadwrittenoff", new QFilter[]{new QFilter("id", "in", srcBillIds)});
        for (DynamicObject srcBill : srcBills) {
            String billNo = srcBill.getString("billno");
            // A non-C source is recorded and skipped, so a source that is both unaudited and
            // already reversed gets only the unaudited message.
            if(!"C".equals(srcBill.getString("billstatus"))) {
                nonAuditSrcBillNos.put(srcBill.getLong("id"),billNo);
                continue;
            }
            if(srcBill.getBoolean("hadwrittenoff")) {
                hadWriteOffSrcBillNos.put(srcBill.getLong("id"),billNo);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long srcId = bill.getLong("sourcebillid");
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            if(!iswrittenoff) {
                continue;
            }
            // At most one error per bill. A source id that the query did not return passes both
            // checks.
            if(nonAuditSrcBillNos.get(srcId) != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("被冲销的单据%s不是审核态，不能冲销。","RevcfmBillWriteOffValidator_0",
                        "fi-ar-opplugin",new Object[]{nonAuditSrcBillNos.get(srcId)}));
                continue;
            }
            if(hadWriteOffSrcBillNos.get(srcId) != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据%s已被冲销，不能重复冲销。","RevcfmBillWriteOffValidator_1",
                        "fi-ar-opplugin",new Object[]{hadWriteOffSrcBillNos.get(srcId)}));
            }
        }
    }
}
