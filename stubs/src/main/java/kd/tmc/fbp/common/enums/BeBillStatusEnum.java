// Stand-in for the treasury framework's BeBillStatusEnum: bank-enterprise payment status.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
