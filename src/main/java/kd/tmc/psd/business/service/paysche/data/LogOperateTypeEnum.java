/*
 * Operate type codes of the draft module's lock log; a release request entry carries DELETE.
 */
package kd.tmc.psd.business.service.paysche.data;

/**
 * 票据日志操作类型
 */
public enum LogOperateTypeEnum {

    DELETE("delete");

    private final String value;

    LogOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
