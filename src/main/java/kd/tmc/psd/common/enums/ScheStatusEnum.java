/*
 * Status of a schedule bill (psd_schedulebill.schedulstatus).
 */
package kd.tmc.psd.common.enums;

/**
 * 排程状态
 */
public enum ScheStatusEnum {

    /**
     * Each constant carries the value stored in schedulstatus and a Chinese display name, for
     * example "noschedule" for a bill that has not been scheduled.
     */
    NOSCHEDULE("noschedule", "未排程"),
    SCHEDULING("scheduling", "排程中"),
    YETSCHEDULE("yetschedule", "已排程"),
    PAYING("paying", "付款中"),
    YETPAY("yetpay", "已付款"),
    YETCHARGEBACK("yetchargeback", "已退单"),
    TONEXT("tonext", "转下期"),
    AFRESHSCHE("afreshsche", "重新排程");

    private final String value;
    private final String name;

    ScheStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike PayChannelEnum, getName here is an instance method, and the enum has no lookup by
     * value.
     */
    public String getName() {
        return name;
    }
}
