/*
 * Priority of a pay bill of the cash module (cas_paybill.priority).
 */
package kd.tmc.psd.common.enums;

/**
 * 优先级
 */
public enum PriorityEnum {

    DEFER("defer", "暂缓");

    private final String value;
    private final String name;

    PriorityEnum(String value, String name) {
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
