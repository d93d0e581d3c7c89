// Stand-in for the host platform: written from the project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.standin.Store;

/** One row of a DataSet, by column name. */
public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v instanceof Date ? Store.formatDate((Date) v) : v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Store.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Store.toDecimal(get(field));
    }

    public Date getDate(String field) {
        return Store.toDate(get(field));
    }
}
