/*
 * Freeze status of a schedule (e_freezestatus); anything but UnFrozen counts as frozen.
 */
package kd.tmc.psd.common.enums;

/**
 * 冻结状态
 */
public enum FreezeStatusEnum {

    UnFrozen("unfrozen", "未冻结"),
    ManualFrozen("manualfrozen", "手工冻结");

    private final String value;
    private final String name;

    FreezeStatusEnum(String value, String name) {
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
