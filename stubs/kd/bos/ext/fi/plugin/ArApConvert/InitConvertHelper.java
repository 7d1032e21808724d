// Stand-in for the host platform's unit conversion helper: reads bd_measureunitconv records from the store.
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class InitConvertHelper {

    /**
     * Rate from the unit to the base unit of the material: 1 for the same unit, else numerator/denominator of the
     * bd_measureunitconv record (material, srcunit, desunit); null when there is none.
     */
    public static BigDecimal getUnitRateConv(final long materialId, final long unitId, final long baseUnitId) {
        if (unitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        final DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator, denominator",
                new QFilter("material", "=", materialId).and(new QFilter("srcunit", "=", unitId))
                        .and(new QFilter("desunit", "=", baseUnitId)).toArray());
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64);
    }
}
