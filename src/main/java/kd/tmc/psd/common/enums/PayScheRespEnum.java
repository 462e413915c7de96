/*
 * Response status of a push to the cash module (payrespstatus); empty after success.
 */
package kd.tmc.psd.common.enums;

/**
 * 付款响应状态
 */
public enum PayScheRespEnum {

    WAIT_RESP("waitresp", "等待响应"),
    PUSH_ERR("pusherr", "推送失败"),
    UNKNOWN_ERR("unknownerr", "未知异常");

    private final String value;
    private final String name;

    PayScheRespEnum(String value, String name) {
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
