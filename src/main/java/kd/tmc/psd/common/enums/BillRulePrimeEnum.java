/*
 * Which drafts a ticket rule prefers (psd_queueticket_rule.primerule).
 */
package kd.tmc.psd.common.enums;

/**
 * 选票优先规则
 */
public enum BillRulePrimeEnum {

    AMOUNT("amount"),
    DATE("date");

    private final String value;

    BillRulePrimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
