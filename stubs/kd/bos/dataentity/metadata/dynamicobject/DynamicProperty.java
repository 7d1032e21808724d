// Stand-in for the host platform's simple dynamic property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
