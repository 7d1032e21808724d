// Stand-in for the host platform's base data service (org-controlled base data).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private static final String[] ORG_FIELDS = {"createorg", "useorg", "org"};

    /**
     * Rows of the base data matching the filter that the org may use: records whose org fields
     * (createorg, useorg, org) are all empty, or one of them is the org.
     */
    public static DynamicObjectCollection queryBaseData(final String entityName, final Long orgId, final QFilter filter,
            final String selectFields) {
        final List<Object> ids = new ArrayList<>();
        for (final DynamicObject obj : MemoryQuery.find(entityName, new QFilter[] {filter}, null)) {
            boolean hasOrg = false;
            boolean visible = false;
            for (final String f : ORG_FIELDS) {
                final long org = obj.getLong(f);
                hasOrg |= org != 0L;
                visible |= orgId != null && org == orgId;
            }
            if (visible || !hasOrg) {
                ids.add(obj.getPkValue());
            }
        }
        return MemoryQuery.query(entityName, selectFields, new QFilter[] {new QFilter("id", "in", ids)}, null, -1);
    }

    /**
     * Rate converting currency cur into currency base on the date: 1 for the same currency, else the
     * {@code bd_exrate} record (exratetable, orgcur = cur, cur = base, excval, effectdate, optional
     * expirydate) of the table with the latest effectdate not after the date; null when none.
     */
    public static BigDecimal getExchangeRate(final Long exrateTableId, final long cur, final long base, final Date date) {
        if (cur == base) {
            return BigDecimal.ONE;
        }
        DynamicObject best = null;
        for (final DynamicObject rate : MemoryQuery.find("bd_exrate", new QFilter[] {
            new QFilter("exratetable", "=", exrateTableId), new QFilter("orgcur", "=", cur), new QFilter("cur", "=", base)}, null)) {
            final Date from = rate.getDate("effectdate");
            final Date to = rate.getDate("expirydate");
            if ((from == null || date == null || !from.after(date)) && (to == null || date == null || !to.before(date))
                    && (best == null || QFilter.compare(from, best.getDate("effectdate")) > 0)) {
                best = rate;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
