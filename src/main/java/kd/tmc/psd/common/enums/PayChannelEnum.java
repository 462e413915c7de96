/*
 * Payment channel (paymentchannel, draftpaychannel); PAYSCHBILL means: take it from the
 * schedule bill.
 */
package kd.tmc.psd.common.enums;

/**
 * 支付渠道
 */
public enum PayChannelEnum {

    /**
     * Each constant pairs the stored value with a Chinese display name; PAYSCHBILL stores
     * "paymentplan", the same value as DraftPayTypeEnum.DRAFTPAYPLAN.
     */
    BEI("bei", "银企直连"),
    ONLINEBANK("onlinebank", "网上银行"),
    COUNTER("counter", "柜面"),
    PAYSCHBILL("paymentplan", "按付款排程单");

    private final String value;
    private final String name;

    PayChannelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** 渠道的名称，未知渠道为 null */
    public static String getName(String value) {
        // Scans every constant and compares from the constant's side, so a null or unknown value
        // finds nothing and yields null.
        for (PayChannelEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }

    /** 渠道对应的默认取值建议：取排程单或为空时取申请值，否则为固定值 */
    public static String getDefaultProposal(String value) {
        // Trims before the empty check, so "  " and "paymentplan" both give "schedule", while
        // "bei" gives "const".
        if (value == null || value.trim().isEmpty() || PAYSCHBILL.value.equals(value)) {
            return DefaultProposalEnum.SCHEDULE.getValue();
        }
        return DefaultProposalEnum.CONST.getValue();
    }
}
