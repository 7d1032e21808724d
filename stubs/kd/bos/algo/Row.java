// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Getters return null for empty values. */
public class Row {

    private final DynamicObject data;

    public Row(final DynamicObject data) {
        this.data = data;
    }

    public Object get(final String field) {
        return data.get(field);
    }

    public Long getLong(final String field) {
        return get(field) == null ? null : data.getLong(field);
    }

    public BigDecimal getBigDecimal(final String field) {
        return get(field) == null ? null : data.getBigDecimal(field);
    }
}
