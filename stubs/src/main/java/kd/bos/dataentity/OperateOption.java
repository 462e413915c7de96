// Stand-in for the host platform's OperateOption: the named text variables an operation is started with.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
