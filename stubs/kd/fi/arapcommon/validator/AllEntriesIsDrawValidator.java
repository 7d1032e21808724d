// Replacement for the shared AR/AP library's check that a bill drawn from source bills has only drawn rows.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * A bill with a source bill type whose rows were drawn from source rows (entry.e_srcentryid) may not
 * carry rows added by hand: every row must be drawn.
 */
public class AllEntriesIsDrawValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (bill.getString("sourcebilltype").isEmpty()) {
                continue;
            }
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            boolean drawn = false;
            for (final DynamicObject row : rows) {
                drawn |= row.getLong("e_srcentryid") != 0L;
            }
            for (int i = 0; drawn && i < rows.size(); i++) {
                if (rows.get(i).getLong("e_srcentryid") == 0L) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%s行不是从来源单据选单生成的，选单生成的单据不能手工新增分录。",
                            "AllEntriesIsDrawValidator_0", "fi-arapcommon", rows.get(i).getInt("seq") > 0 ? rows.get(i).getInt("seq") : i + 1));
                }
            }
        }
    }
}
