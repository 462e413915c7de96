/*
 * Trade status codes of the draft module's lock log; a lock request entry carries PROCESS.
 */
package kd.tmc.psd.business.service.paysche.data;

/**
 * 票据日志业务状态
 */
public enum LogBizStatusEnum {

    PROCESS("process");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
