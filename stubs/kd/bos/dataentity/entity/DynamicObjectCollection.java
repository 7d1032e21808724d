// Stand-in for the host platform's entry row collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(final DynamicObjectType type, final Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(final DynamicObjectType type, final Object parent, final Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setParent(final Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        final DynamicObject row = new DynamicObject(type == null ? new DynamicObjectType("row") : type);
        add(row);
        return row;
    }

    @Override
    public boolean add(final DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(final int index, final DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(final Collection<? extends DynamicObject> rows) {
        for (final DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
