// Stand-in for the host platform's builder turning a stored filter condition into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(final MainEntityType entityType, final FilterCondition condition, final boolean ignoreUnknown) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Joins the rows left to right with their logic; no rows gives no filter (null). */
    public void buildFilter(final boolean forSql) {
        filter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (final SimpleFilterRow row : condition.getFilterRow()) {
            final QFilter f = new QFilter(QFilter.normalize(entityType, row.getFieldName()),
                    row.getCompareType() == null ? "=" : row.getCompareType(), row.getValue());
            if (filter == null) {
                filter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(f);
            } else {
                filter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
