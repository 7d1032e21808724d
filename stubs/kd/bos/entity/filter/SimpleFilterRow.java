// Stand-in for the host platform's filter condition row.
package kd.bos.entity.filter;

/** One condition: field, compare operator (a QCP operator such as "=" or "in"), value, and the logic ("and"/"or") joining it to the previous row. */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private Object value;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(final String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(final String logic) {
        this.logic = logic;
    }
}
