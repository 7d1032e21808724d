// Stand-in for the host platform's selected list row.
package kd.bos.list;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(final Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
