/*
 * Number of a value proposal (psd_paymentprop.number) on a payment-rule row.
 */
package kd.tmc.psd.common.enums;

/**
 * 取值建议
 */
public enum DefaultProposalEnum {

    CONST("const"),
    CONDITION("condition"),
    SCHEDULE("schedule"),
    SCHEDEAL("schedeal"),
    DEF_ACCT("defacct"),
    DEF_TRADE("deftrade");

    private final String value;

    DefaultProposalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
