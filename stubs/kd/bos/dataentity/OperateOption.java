// Stand-in for the host platform's operation option (named string variables).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(final String name, final String value) {
        variables.put(name, value);
    }

    /** The value, or null when not set. */
    public String getVariableValue(final String name) {
        return variables.get(name);
    }

    public String getVariableValue(final String name, final String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    /** The live variable map. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
