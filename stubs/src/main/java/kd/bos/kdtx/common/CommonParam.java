// Stand-in for the host platform's CommonParam: named parameters of a distributed-transaction call.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
