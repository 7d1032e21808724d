// Replacement for the shared AR/AP library's check that referenced base data is enabled and approved.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Every base-data reference on the header and on the entry rows is read as stored now: a record whose
 * enable is set and not "1" is disabled, one whose status is set and not "C" is not approved.
 */
public class BaseDataEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        // bill -> [label, entity, id] of each reference
        final Map<ExtendedDataEntity, List<Object[]>> refs = new HashMap<>();
        final Map<String, List<Object>> idsByEntity = new HashMap<>();
        for (final ExtendedDataEntity data : getDataEntities()) {
            final List<Object[]> list = new ArrayList<>();
            collect(data.getDataEntity(), "", list);
            for (final IDataEntityProperty p : data.getDataEntity().getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    int seq = 0;
                    for (final DynamicObject row : data.getDataEntity().getDynamicObjectCollection(p.getName())) {
                        seq++;
                        collect(row, ResManager.loadKDString("%1$s第%2$s行", "BaseDataEnableValidator_2", "fi-arapcommon",
                                p.getName(), row.getInt("seq") > 0 ? row.getInt("seq") : seq) + ".", list);
                    }
                }
            }
            for (final Object[] ref : list) {
                List<Object> ids = idsByEntity.get((String) ref[1]);
                if (ids == null) {
                    ids = new ArrayList<>();
                    idsByEntity.put((String) ref[1], ids);
                }
                ids.add(ref[2]);
            }
            refs.put(data, list);
        }
        final Map<String, Map<Object, DynamicObject>> stored = new HashMap<>();
        for (final Map.Entry<String, List<Object>> e : idsByEntity.entrySet()) {
            final Map<Object, DynamicObject> byId = new HashMap<>();
            for (final DynamicObject rec : BusinessDataServiceHelper.loadFromCache(e.getValue().toArray(), e.getKey()).values()) {
                byId.put(String.valueOf(rec.getPkValue()), rec);
            }
            stored.put(e.getKey(), byId);
        }
        for (final ExtendedDataEntity data : getDataEntities()) {
            for (final Object[] ref : refs.get(data)) {
                final DynamicObject rec = stored.get((String) ref[1]).get(String.valueOf(ref[2]));
                if (rec == null) {
                    continue;
                }
                final String enable = rec.getString("enable");
                final String status = rec.getString("status");
                final String name = rec.getString("number").isEmpty() ? String.valueOf(ref[2]) : rec.getString("number");
                if (!enable.isEmpty() && !"1".equals(enable) && !"true".equals(enable)) {
                    addErrorMessage(data, ResManager.loadKDString("%1$s的基础资料“%2$s”已禁用，请检查。", "BaseDataEnableValidator_0",
                            "fi-arapcommon", ref[0], name));
                } else if (!status.isEmpty() && !"C".equals(status)) {
                    addErrorMessage(data, ResManager.loadKDString("%1$s的基础资料“%2$s”未审核，请检查。", "BaseDataEnableValidator_1",
                            "fi-arapcommon", ref[0], name));
                }
            }
        }
    }

    /** Adds [label, entity, id] for each base-data value held by obj. */
    private static void collect(final DynamicObject obj, final String prefix, final List<Object[]> list) {
        for (final IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp) {
                final DynamicObject ref = obj.getDynamicObject(p.getName());
                if (ref != null && ref.getPkValue() != null && !"0".equals(String.valueOf(ref.getPkValue()))) {
                    list.add(new Object[] {prefix + p.getName(), ref.getDataEntityType().getName(), ref.getPkValue()});
                }
            }
        }
    }
}
