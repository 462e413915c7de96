/*
 * Which drafts a ticket rule prefers (psd_queueticket_rule.primerule).
 */
package kd.tmc.psd.common.enums;

/**
 * 选票优先规则
 */
public enum BillRulePrimeEnum {

    AMOUNT("amount", "金额优先"),
    DATE("date", "日期优先");

    private final String value;
    private final String name;

    BillRulePrimeEnum(String value, String name) {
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
