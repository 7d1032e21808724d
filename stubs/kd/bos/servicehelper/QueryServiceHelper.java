// Stand-in for the host platform's query service: flat rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(final String entityName, final String selectFields, final QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(final String entityName, final String selectFields, final QFilter[] filters,
            final String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(final String entityName, final String selectFields, final QFilter[] filters,
            final String orderBys, final int top) {
        return MemoryQuery.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(final String entityName, final String selectFields, final QFilter[] filters) {
        final DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(final String entityName, final QFilter[] filters) {
        return !MemoryQuery.find(entityName, filters, null).isEmpty();
    }

    public static boolean exists(final String entityName, final Object pk) {
        return MemoryStore.contains(entityName, pk);
    }

    public static List<Object> queryPrimaryKeys(final String entityName, final QFilter[] filters, final String orderBys,
            final int top) {
        final List<Object> pks = new ArrayList<>();
        for (final DynamicObject obj : MemoryQuery.find(entityName, filters, orderBys)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(final String algoKey, final String entityName, final String selectFields,
            final QFilter[] filters, final String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(final String algoKey, final String entityName, final String selectFields,
            final QFilter[] filters, final String orderBys, final int top) {
        return new DataSet(query(entityName, selectFields, filters, orderBys, top));
    }
}
