/*
 * How the draft part is paid (draftpaymethod; billpaytype of a ticket rule, where DRAFTPAYPLAN
 * means: take it from the payment plan).
 */
package kd.tmc.psd.common.enums;

/**
 * 票据支付方式
 */
public enum DraftPayTypeEnum {

    DRAFTBOOK("draftbook", "背书"),
    DRAFTPAY("draftpay", "开票付款"),
    DRAFTPAYPLAN("paymentplan", "按付款计划");

    private final String value;
    private final String name;

    DraftPayTypeEnum(String value, String name) {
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
