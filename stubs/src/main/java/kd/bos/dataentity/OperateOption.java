// Stand-in for the host platform: the variables passed to an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds variables in one map; a missing key gives the caller's default.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>(8);

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
