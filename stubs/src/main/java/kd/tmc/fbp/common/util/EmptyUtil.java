// Stand-in for the treasury framework's EmptyUtil: null, empty text/collections/maps/arrays and numeric
// zero (an unset id or amount) count as empty.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public final class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() == 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
