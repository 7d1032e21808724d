// Replacement for the shared AR/AP library's validator of write-off (reversal) bills on save.
package kd.fi.arapcommon.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * For write-off bills (iswrittenoff): one already saved has had its reversal done, so its pk goes to
 * the list given, for the caller to leave out; a new one needs an audited source bill (sourcebillid)
 * that is not written off yet.
 */
public class WriteOffBillValidator extends AbstractValidator {

    private final List<Long> writeOffBillPks;

    public WriteOffBillValidator(final List<Long> writeOffBillPks) {
        this.writeOffBillPks = writeOffBillPks;
    }

    @Override
    public void validate() {
        final String entity = getEntityKey() == null ? "ar_finarbill" : getEntityKey();
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (!bill.getBoolean("iswrittenoff")) {
                continue;
            }
            final long id = bill.getLong("id");
            if (id != 0L && QueryServiceHelper.exists(entity, id)) {
                if (!writeOffBillPks.contains(id)) {
                    writeOffBillPks.add(id);
                }
                continue;
            }
            final DynamicObject src = bill.getLong("sourcebillid") == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), entity, "id,billno,billstatus,hadwrittenoff");
            if (src == null) {
                addErrorMessage(data, ResManager.loadKDString("冲销单的源单不存在，请检查。", "WriteOffBillValidator_0", "fi-arapcommon"));
            } else if (!BillStatusEnum.AUDIT.getValue().equals(src.getString("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("源单%s未审核，不能冲销。", "WriteOffBillValidator_1", "fi-arapcommon",
                        src.getString("billno")));
            } else if (src.getBoolean("hadwrittenoff")) {
                addErrorMessage(data, ResManager.loadKDString("源单%s已经被冲销，请检查。", "WriteOffBillValidator_2", "fi-arapcommon",
                        src.getString("billno")));
            }
        }
    }
}
