/*
 * What to do when a computed date is not a working day (psd_expectdaterule.holidayhandle).
 */
package kd.tmc.psd.common.enums;

/**
 * 节假日处理
 */
public enum HolidayHandleEnum {

    ADVANCE("advance"),
    POSTPONE("postpone");

    private final String value;

    HolidayHandleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
