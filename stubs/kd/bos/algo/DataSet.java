// Stand-in for the host platform's algorithm data set over query rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final DynamicObjectCollection rows;

    public DataSet(final DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        final List<Row> list = new ArrayList<>();
        for (final DynamicObject row : rows) {
            list.add(new Row(row));
        }
        return list.iterator();
    }

    /** Releases the query behind the rows; the in-memory rows hold nothing to release. */
    @Override
    public void close() {
    }

    public GroupbyDataSet groupBy(final String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }
}
