// Replacement for the shared AR/AP library's group of detail rows sharing split dimensions.
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailGroupData {

    private final Map<String, Object> dimensionMap;
    private final List<DynamicObject> rows = new ArrayList<>();
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    public DetailGroupData(final Map<String, Object> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public void addRow(final DynamicObject row, final BigDecimal amount, final BigDecimal localAmount) {
        rows.add(row);
        priceTaxTotal = priceTaxTotal.add(amount);
        priceTaxTotalLocal = priceTaxTotalLocal.add(localAmount);
    }

    /** Detail field key to the group's value. */
    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
