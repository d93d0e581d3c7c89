// Stand-in for the host platform: written from the project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Rows read once, front to back; copy() gives a new DataSet over the rows not yet read. */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        next = rows.size();
    }
}
