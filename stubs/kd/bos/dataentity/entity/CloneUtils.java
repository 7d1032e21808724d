// Stand-in for the host platform's data entity cloner.
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(final boolean onlyDbProperty, final boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy (entries copied, references shared); ids cleared when asked, so a save gives new ones. */
    public Object clone(final DynamicObject src) {
        final DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (final String name : src.getValueNames()) {
            Object v = src.getValue(name);
            if (v instanceof DynamicObjectCollection) {
                final DynamicObjectCollection rows = (DynamicObjectCollection) v;
                final DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (final DynamicObject row : rows) {
                    c.add((DynamicObject) clone(row));
                }
                v = c;
            } else if (clearPrimaryKeyValue && "id".equals(name)) {
                continue;
            }
            copy.putValue(name, v);
        }
        copy.setParent(src.getParent());
        return copy;
    }
}
