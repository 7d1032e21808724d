// Stand-in for the host platform's grouping over a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {

    private final DynamicObjectCollection rows;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(final DynamicObjectCollection rows, final String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(final String field) {
        sumFields.add(field);
        return this;
    }

    /** One row per group: the group fields and the sums (empty values count as zero). */
    public DataSet finish() {
        final DynamicObjectType type = new DynamicObjectType("groupby");
        final Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (final DynamicObject row : rows) {
            final List<Object> key = new ArrayList<>();
            for (final String f : groupFields) {
                key.add(row.get(f));
            }
            DynamicObject group = groups.get(key);
            if (group == null) {
                group = new DynamicObject(type);
                for (int i = 0; i < groupFields.length; i++) {
                    group.putValue(groupFields[i], key.get(i));
                }
                for (final String f : sumFields) {
                    group.putValue(f, BigDecimal.ZERO);
                }
                groups.put(key, group);
            }
            for (final String f : sumFields) {
                group.putValue(f, group.getBigDecimal(f).add(row.getBigDecimal(f)));
            }
        }
        return new DataSet(new DynamicObjectCollection(type, null, groups.values()));
    }
}
