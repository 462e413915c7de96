// Stand-in for the treasury framework's MatchStatusEnum: match flag of a payment bill.
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    UNSMARTMATCH("0"), NONEEDMATCH("2");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
