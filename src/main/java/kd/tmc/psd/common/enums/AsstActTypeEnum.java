/*
 * Payee type (e_payeetype): the entity number of the payee.
 */
package kd.tmc.psd.common.enums;

/**
 * 往来类型
 */
public enum AsstActTypeEnum {

    SUPPLIER("bd_supplier", "供应商");

    private final String value;
    private final String name;

    AsstActTypeEnum(String value, String name) {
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
