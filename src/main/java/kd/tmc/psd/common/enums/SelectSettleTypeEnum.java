/*
 * How a rule picks the settlement type (selectsettletype); any other value keeps the bill's own.
 */
package kd.tmc.psd.common.enums;

/**
 * 结算方式选择
 */
public enum SelectSettleTypeEnum {

    REDEFINESETTLE("redefinesettle");

    private final String value;

    SelectSettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 重定义结算方式取固定值，否则取申请/排程单值 */
    public static String getDefaultProposal(String value) {
        return REDEFINESETTLE.value.equals(value) ? DefaultProposalEnum.CONST.getValue() : DefaultProposalEnum.SCHEDULE.getValue();
    }
}
