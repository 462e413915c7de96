/*
 * What a ticket rule does with the remaining balance (balancerule).
 */
package kd.tmc.psd.common.enums;

/**
 * 余额处理规则
 */
public enum BillRuleBalanceEnum {

    NEW_BILL("newbill", "开新票"),
    TRANS_FUND("transfund", "转资金排程"),
    IGNORE("ignore", "忽略");

    private final String value;
    private final String name;

    BillRuleBalanceEnum(String value, String name) {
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
