/*
 * Number of a value proposal (psd_paymentprop.number) on a payment-rule row.
 */
package kd.tmc.psd.common.enums;

/**
 * 取值建议
 */
public enum DefaultProposalEnum {

    CONST("const", "固定值"),
    CONDITION("condition", "按条件取值"),
    SCHEDULE("schedule", "取申请/排程单值"),
    SCHEDEAL("schedeal", "排程处理(保持不变)"),
    DEF_ACCT("defacct", "组织默认账户"),
    DEF_TRADE("deftrade", "默认推荐");

    private final String value;
    private final String name;

    DefaultProposalEnum(String value, String name) {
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
