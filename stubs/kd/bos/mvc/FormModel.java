// Stand-in for the host platform's form data model: the page's data entity.
package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormModel(final String entityName) {
        this.dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public void setValue(final String name, final Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public Object getValue(final String name) {
        return dataEntity.get(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(final String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The page keeps its model in memory, so there is no separate page cache to write. */
    @Override
    public void updateCache() {
    }
}
