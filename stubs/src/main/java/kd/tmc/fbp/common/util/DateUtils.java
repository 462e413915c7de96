// Stand-in for the treasury framework's DateUtils.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** Start (00:00:00.000) or end (23:59:59.999) of the day of the date. */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        if (!start) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
        }
        return c.getTime();
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /** Midnight of the day of the date. */
    public static Date truncateDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
