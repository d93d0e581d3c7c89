// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Failure messages of an import, by the row index of the file. */
public class ImportLogger {
    private final Map<Integer, List<String>> failures = new TreeMap<>();

    public ImportLogger log(int rowIndex, String message) {
        failures.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Marks the logged message as a failure; every logged message is one here. */
    public ImportLogger fail() {
        return this;
    }

    /** Host and tests: failure messages by row index. */
    public Map<Integer, List<String>> getFailures() {
        return failures;
    }
}
