// Replacement for the shared AR/AP library's delete plug-in of finance receivables: the premium bill write-back.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.ArPremiumWBFinBillServiceHelper;

/**
 * A deleted premium (retention money) bill gives back the lock its save placed on its source finance receivable.
 */
public class PremiumBillDeleteOp extends ArapBaseOp {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        for (final DynamicObject bill : e.getDataEntities()) {
            if (bill.getBoolean("ispremium") && "ar_finarbill".equals(bill.getString("sourcebilltype"))) {
                final DynamicObject src = BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), "ar_finarbill");
                if (src != null) {
                    ArPremiumWBFinBillServiceHelper.deleteWriteBack(src, bill);
                    SaveServiceHelper.save(new DynamicObject[] {src});
                }
            }
        }
    }
}
