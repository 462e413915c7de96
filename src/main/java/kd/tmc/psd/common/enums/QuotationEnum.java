/*
 * Quotation of an exchange rate (e_quotation); empty counts as DIRECT.
 */
package kd.tmc.psd.common.enums;

/**
 * 标价方式
 */
public enum QuotationEnum {

    DIRECT("direct", "直接标价"),
    INDIRECT("indirect", "间接标价");

    private final String value;
    private final String name;

    QuotationEnum(String value, String name) {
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
