/*
 * Priority of a pay bill of the cash module (cas_paybill.priority).
 */
package kd.tmc.psd.common.enums;

/**
 * 优先级
 */
public enum PriorityEnum {

    DEFER("defer");

    private final String value;

    PriorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
