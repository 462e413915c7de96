/*
 * How a payment rule picks the paying account (selectpaymentacc); any other value leaves it.
 */
package kd.tmc.psd.common.enums;

/**
 * 付款账户选择
 */
public enum SelectPaymentAccEnum {

    REDEFINE("redefine"),
    ORGDEFAULT("orgdefault");

    private final String value;

    SelectPaymentAccEnum(String value) {
        this.value = value;
    }

    /** 重定义按条件取值，组织默认取默认账户，否则保持不变 */
    public static String getDefaultProposal(String value) {
        if (REDEFINE.value.equals(value)) {
            return DefaultProposalEnum.CONDITION.getValue();
        }
        if (ORGDEFAULT.value.equals(value)) {
            return DefaultProposalEnum.DEF_ACCT.getValue();
        }
        return DefaultProposalEnum.SCHEDEAL.getValue();
    }
}
