/*
 * Date arithmetic on a work calendar (bd_workcalendar): its entry lists days with a working flag;
 * a day not listed is a working day from Monday to Friday.
 */
package kd.tmc.psd.common.untils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.common.enums.HolidayHandleEnum;

/**
 * 工作日历工具
 */
public class WorkCalendarHelper {

    /**
     * 从 origin 移动 days 天（负数向前）
     *
     * @param calendarId    工作日历id
     * @param intervalType  0-按工作日，1-按自然日
     * @param holidayHandle 结果不是工作日时的处理（HolidayHandleEnum）
     * @return isSuccess（Boolean），成功时 date，失败时 errorMsg
     */
    public static Map<String, Object> calculateDateByInterval(Long calendarId, Date origin, int days,
                                                              Integer intervalType, String holidayHandle) {
        // Failure is reported in the map and not thrown, so callers check isSuccess before reading
        // date.
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Boolean> calendarDays = loadCalendarDays(calendarId);
        if (origin == null || calendarDays == null) {
            result.put("isSuccess", Boolean.FALSE);
            result.put("errorMsg", origin == null ? "origin date is empty" : "work calendar " + calendarId + " not found");
            return result;
        }
        Calendar date = Calendar.getInstance();
        date.setTime(origin);
        // Only intervalType 0 counts working days; any other value, null included, moves by
        // calendar days.
        if (Integer.valueOf(0).equals(intervalType)) {
            int step = days < 0 ? -1 : 1;
            // Steps one day at a time and counts only working days, never origin itself; with
            // days=1 from a Friday and no listed days, the weekend is skipped and Monday is the
            // result; days=0 skips the loop.
            for (int left = Math.abs(days); left > 0; ) {
                date.add(Calendar.DAY_OF_MONTH, step);
                if (isWorkDay(calendarDays, date)) {
                    left--;
                }
            }
        } else {
            date.add(Calendar.DAY_OF_MONTH, days);
        }
        // ADVANCE steps back and POSTPONE forward until a working day; any other value keeps a
        // non-working result, so a calendar-day result on a Sunday becomes Monday under POSTPONE.
        int move = HolidayHandleEnum.ADVANCE.getValue().equals(holidayHandle) ? -1
                : HolidayHandleEnum.POSTPONE.getValue().equals(holidayHandle) ? 1 : 0;
        while (move != 0 && !isWorkDay(calendarDays, date)) {
            date.add(Calendar.DAY_OF_MONTH, move);
        }
        result.put("isSuccess", Boolean.TRUE);
        result.put("date", date.getTime());
        return result;
    }

    /** 日历中列出的日期（yyyy-MM-dd）-> 是否工作日；日历不存在时为 null */
    static Map<String, Boolean> loadCalendarDays(Long calendarId) {
        // The calendar is looked up by id, and only the entries of the first record returned are
        // used.
        DynamicObject[] calendars = BusinessDataServiceHelper.load("bd_workcalendar",
                "id,entryentity.date,entryentity.isworkday", new QFilter[]{new QFilter("id", "=", calendarId)});
        if (calendars == null || calendars.length == 0) {
            return null;
        }
        Map<String, Boolean> days = new HashMap<>(64);
        // Days become text in the JVM default time zone, the same format isWorkDay looks them up
        // by, so the time of day does not matter.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject row : calendars[0].getDynamicObjectCollection("entryentity")) {
            Date day = row.getDate("date");
            if (day != null) {
                days.put(format.format(day), row.getBoolean("isworkday"));
            }
        }
        return days;
    }

    private static boolean isWorkDay(Map<String, Boolean> calendarDays, Calendar date) {
        Boolean listed = calendarDays.get(new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
        // A listed day overrides the weekday rule both ways, so a listed working Saturday counts
        // and a listed non-working Wednesday does not.
        if (listed != null) {
            return listed;
        }
        int weekDay = date.get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }
}
