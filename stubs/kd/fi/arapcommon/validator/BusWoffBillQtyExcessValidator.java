// Replacement for the shared AR/AP library's check that reversing business receivables do not exceed their source rows.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A business receivable drawn from another one (sourcebilltype = its own entity, source row in
 * entry.e_srcentryid) reverses quantities of that source row: the quantities reversed by it and by the
 * other saved bills from the same row may not exceed, in absolute value, the source row's quantity.
 */
public class BusWoffBillQtyExcessValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String entity = getEntityKey() == null ? "ar_busbill" : getEntityKey();
        final Set<Long> srcIds = new HashSet<>();
        final Set<Object> billIds = new HashSet<>();
        for (final ExtendedDataEntity data : getDataEntities()) {
            billIds.add(data.getDataEntity().getLong("id"));
            if (entity.equals(data.getDataEntity().getString("sourcebilltype"))) {
                for (final DynamicObject row : data.getDataEntity().getDynamicObjectCollection("entry")) {
                    if (row.getLong("e_srcentryid") != 0L) {
                        srcIds.add(row.getLong("e_srcentryid"));
                    }
                }
            }
        }
        if (srcIds.isEmpty()) {
            return;
        }
        final Map<Long, BigDecimal> srcQty = new HashMap<>();
        for (final DynamicObject r : QueryServiceHelper.query(entity, "entry.id eid,entry.e_quantity qty",
                new QFilter[] {new QFilter("entry.id", "in", srcIds)})) {
            srcQty.put(r.getLong("eid"), r.getBigDecimal("qty"));
        }
        // quantities already reversed from each source row by the other saved bills
        final Map<Long, BigDecimal> used = new HashMap<>();
        for (final DynamicObject r : QueryServiceHelper.query(entity, "id,entry.e_srcentryid src,entry.e_quantity qty",
                new QFilter[] {new QFilter("sourcebilltype", "=", entity), new QFilter("entry.e_srcentryid", "in", srcIds)})) {
            if (srcIds.contains(r.getLong("src")) && !billIds.contains(r.getLong("id"))) {
                used.put(r.getLong("src"), r.getBigDecimal("qty").abs().add(used.getOrDefault(r.getLong("src"), BigDecimal.ZERO)));
            }
        }
        for (final ExtendedDataEntity data : getDataEntities()) {
            if (!entity.equals(data.getDataEntity().getString("sourcebilltype"))) {
                continue;
            }
            final DynamicObjectCollection rows = data.getDataEntity().getDynamicObjectCollection("entry");
            for (int i = 0; i < rows.size(); i++) {
                final long src = rows.get(i).getLong("e_srcentryid");
                final BigDecimal max = srcQty.get(src);
                if (src == 0L || max == null) {
                    continue;
                }
                final BigDecimal total = used.getOrDefault(src, BigDecimal.ZERO).add(rows.get(i).getBigDecimal("e_quantity").abs());
                used.put(src, total);
                if (total.compareTo(max.abs()) > 0) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%1$s行的冲回数量累计%2$s超过了源单数量%3$s。", "BusWoffBillQtyExcessValidator_0",
                            "fi-arapcommon", rows.get(i).getInt("seq") > 0 ? rows.get(i).getInt("seq") : i + 1,
                            total.stripTrailingZeros().toPlainString(), max.abs().stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
