/*
 * What a ticket rule does with the remaining balance (balancerule).
 */
package kd.tmc.psd.common.enums;

/**
 * 余额处理规则
 */
public enum BillRuleBalanceEnum {

    NEW_BILL("newbill"),
    TRANS_FUND("transfund"),
    IGNORE("ignore");

    private final String value;

    BillRuleBalanceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
