/*
 * Account kind of a default-account setting (psd_defaultaccount.accounttype).
 */
package kd.tmc.psd.common.enums;

/**
 * 默认账户类型
 */
public enum DefaultAccountTypeEnum {

    BANK("bank", "银行账户"),
    CASH("cash", "现金账户");

    private final String value;
    private final String name;

    DefaultAccountTypeEnum(String value, String name) {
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
