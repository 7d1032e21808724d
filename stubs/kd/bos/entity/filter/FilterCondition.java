// Stand-in for the host platform's stored filter condition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(final List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
