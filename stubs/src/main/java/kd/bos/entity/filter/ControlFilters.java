// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The list filter panel: chosen values by field path. */
public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    public void setFilter(String fieldName, Object... values) {
        ControlFilter filter = new ControlFilter();
        for (Object v : values) {
            filter.getValue().add(v);
        }
        filters.put(fieldName, filter);
    }
}
