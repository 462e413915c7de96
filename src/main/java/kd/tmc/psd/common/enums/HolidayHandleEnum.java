/*
 * What to do when a computed date is not a working day (psd_expectdaterule.holidayhandle).
 */
package kd.tmc.psd.common.enums;

/**
 * 节假日处理
 */
public enum HolidayHandleEnum {

    ADVANCE("advance", "提前"),
    POSTPONE("postpone", "顺延"),
    NONE("none", "不处理");

    private final String value;
    private final String name;

    HolidayHandleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
