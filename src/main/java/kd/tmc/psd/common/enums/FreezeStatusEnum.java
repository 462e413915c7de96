/*
 * Freeze status of a schedule (e_freezestatus); anything but UnFrozen counts as frozen.
 */
package kd.tmc.psd.common.enums;

/**
 * 冻结状态
 */
public enum FreezeStatusEnum {

    UnFrozen("unfrozen"),
    ManualFrozen("manualfrozen");

    private final String value;

    FreezeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
