/*
 * How the draft part is paid (draftpaymethod; billpaytype of a ticket rule, where DRAFTPAYPLAN
 * means: take it from the payment plan).
 */
package kd.tmc.psd.common.enums;

/**
 * 票据支付方式
 */
public enum DraftPayTypeEnum {

    DRAFTBOOK("draftbook"),
    DRAFTPAY("draftpay"),
    DRAFTPAYPLAN("paymentplan");

    private final String value;

    DraftPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
