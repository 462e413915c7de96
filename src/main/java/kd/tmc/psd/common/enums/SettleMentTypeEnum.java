/*
 * Settlement category code of a settlement type (bd_settlementtype.settlementtype).
 */
package kd.tmc.psd.common.enums;

/**
 * 结算类别
 */
public enum SettleMentTypeEnum {

    CASH("0"),
    CHECK("2"),
    PROMISSORY("3"),
    DIGITALWALLET("4"),
    BUSINESS("5"),
    BANK("6"),
    CREDIT("7"),
    CREDITOPEN("8");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
