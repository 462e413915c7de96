/*
 * Quotation of an exchange rate (e_quotation); empty counts as DIRECT.
 */
package kd.tmc.psd.common.enums;

/**
 * 标价方式
 */
public enum QuotationEnum {

    DIRECT("direct"),
    INDIRECT("indirect");

    private final String value;

    QuotationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
