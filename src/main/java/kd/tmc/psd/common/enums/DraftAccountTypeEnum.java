/*
 * Where a ticket rule takes the draft pay account from (draftaccounttype).
 */
package kd.tmc.psd.common.enums;

/**
 * 排票账户取值
 */
public enum DraftAccountTypeEnum {

    REDEFINE("redefine", "重定义"),
    PAYMENT("payment", "取付款计划账户");

    private final String value;
    private final String name;

    DraftAccountTypeEnum(String value, String name) {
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
