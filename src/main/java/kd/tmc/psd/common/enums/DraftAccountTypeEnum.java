/*
 * Where a ticket rule takes the draft pay account from (draftaccounttype).
 */
package kd.tmc.psd.common.enums;

/**
 * 排票账户取值
 */
public enum DraftAccountTypeEnum {

    REDEFINE("redefine"),
    PAYMENT("payment");

    private final String value;

    DraftAccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
