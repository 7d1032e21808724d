// Stand-in for the host platform's stored condition (filter part).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(final FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
