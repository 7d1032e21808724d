// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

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

    public String getString(final String field) {
        final Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(final String field) {
        return get(field) == null ? null : data.getLong(field);
    }

    public Integer getInteger(final String field) {
        return get(field) == null ? null : data.getInt(field);
    }

    public BigDecimal getBigDecimal(final String field) {
        return get(field) == null ? null : data.getBigDecimal(field);
    }

    public Boolean getBoolean(final String field) {
        return get(field) == null ? null : data.getBoolean(field);
    }

    public Date getDate(final String field) {
        return (Date) get(field);
    }
}
