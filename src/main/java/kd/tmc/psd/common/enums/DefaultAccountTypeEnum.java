/*
 * Account kind of a default-account setting (psd_defaultaccount.accounttype).
 */
package kd.tmc.psd.common.enums;

/**
 * 默认账户类型
 */
public enum DefaultAccountTypeEnum {

    BANK("bank"),
    CASH("cash");

    private final String value;

    DefaultAccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
