// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.operate;

import java.util.HashMap;
import java.util.Map;

/** Variables handed from the caller of an operation to its operation plug-ins. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
