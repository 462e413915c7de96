// Stand-in for the treasury framework's BillStatusEnum: bill status (A saved, B submitted, C audited, D paid).
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    AUDIT("C"), PAYED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
