// Stand-in for the host platform's value conversions: how the data layer turns stored and passed values
// into longs, decimals, booleans, dates and text.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    /** null, "" and false give 0; a record gives its primary key. */
    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /** null and "" give null. */
    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v instanceof DynamicObject ? String.valueOf(toLong(v)) : v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** true for Boolean true, "1", "true" and non-zero numbers. */
    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Dates from Date, epoch millis, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; null and "" give null. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** Text of a value: dates as in the data file, decimals plain, records by primary key. */
    public static String text(Object v) {
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    /** "yyyy-MM-dd" at midnight, else "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** A collection or array as a list, null as empty, anything else as a one-element list. */
    public static List<Object> asList(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }
}
