// Replacement for the shared AR/AP library's pre-check of settlement import bills.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A settlement import names an existing main bill (billentity, mainbillid) and at least one row; each
 * row names an existing bill (e_billentity, billid), a non-zero settleamt and, when both are given, the
 * main bill's currency.
 */
public class ImportSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            if (!exists(bill.get("billentity"), bill.getLong("mainbillid"))) {
                addErrorMessage(data, ResManager.loadKDString("导入结算单%1$s的主方单据%2$s不存在。", "ImportSettleValidator_0",
                        "fi-arapcommon", data.getBillNo(), bill.getString("mainbillnum")));
            }
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            if (rows.isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("导入结算单%s没有结算明细。", "ImportSettleValidator_1", "fi-arapcommon",
                        data.getBillNo()));
            }
            final String mainCurrency = idOf(bill.get("maincurrency"));
            for (int i = 0; i < rows.size(); i++) {
                final DynamicObject row = rows.get(i);
                final int seq = i + 1;
                if (!exists(row.get("e_billentity"), row.getLong("billid"))) {
                    addErrorMessage(data, ResManager.loadKDString("结算明细第%1$s行的单据%2$s不存在。", "ImportSettleValidator_2",
                            "fi-arapcommon", seq, row.getString("billnum")));
                }
                if (row.getBigDecimal("settleamt").signum() == 0) {
                    addErrorMessage(data, ResManager.loadKDString("结算明细第%s行的结算金额不能为0。", "ImportSettleValidator_3",
                            "fi-arapcommon", seq));
                }
                final String currency = idOf(row.get("currency"));
                if (!mainCurrency.isEmpty() && !currency.isEmpty() && !mainCurrency.equals(currency)) {
                    addErrorMessage(data, ResManager.loadKDString("结算明细第%s行的币别与主方单据的币别不一致。", "ImportSettleValidator_4",
                            "fi-arapcommon", seq));
                }
            }
        }
    }

    /** entity: the entity key, or a reference whose number is the key. */
    private static boolean exists(final Object entity, final long id) {
        final String key = entity instanceof DynamicObject ? ((DynamicObject) entity).getString("number") : entity == null ? "" : entity.toString();
        return !key.isEmpty() && id != 0L && QueryServiceHelper.exists(key, id);
    }

    /** Id of a reference value, or the raw value; "" when empty. */
    private static String idOf(final Object v) {
        final Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return id == null || "0".equals(String.valueOf(id)) ? "" : String.valueOf(id);
    }
}
