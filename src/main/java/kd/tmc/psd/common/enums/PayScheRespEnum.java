/*
 * Response status of a push to the cash module (payrespstatus); empty after success.
 */
package kd.tmc.psd.common.enums;

/**
 * 付款响应状态
 */
public enum PayScheRespEnum {

    WAIT_RESP("waitresp"),
    PUSH_ERR("pusherr"),
    UNKNOWN_ERR("unknownerr");

    private final String value;

    PayScheRespEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
