/*
 * Payee type (e_payeetype): the entity number of the payee.
 */
package kd.tmc.psd.common.enums;

/**
 * 往来类型
 */
public enum AsstActTypeEnum {

    SUPPLIER("bd_supplier");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
