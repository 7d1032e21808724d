// Stand-in for the host platform's form data model (compile-level interface).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    void setValue(String name, Object value);

    Object getValue(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getDataEntity();

    void updateCache();
}
