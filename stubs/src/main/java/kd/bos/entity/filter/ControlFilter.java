// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The values chosen for one field in the list filter panel. */
public class ControlFilter {
    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }
}
