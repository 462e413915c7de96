/*
 * Settlement category code of a settlement type (bd_settlementtype.settlementtype).
 */
package kd.tmc.psd.common.enums;

/**
 * 结算类别
 */
public enum SettleMentTypeEnum {

    CASH("0", "现金"),
    CHECK("2", "支票"),
    PROMISSORY("3", "本票"),
    DIGITALWALLET("4", "数字钱包"),
    BUSINESS("5", "商业汇票"),
    BANK("6", "银行汇票"),
    CREDIT("7", "信用证"),
    CREDITOPEN("8", "信用证开证");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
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
