/*
 * One value of a prime-rule dimension: its display name and its stored value. Prime rules store
 * these as JSON with the property names name and value.
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

/**
 * 优先级规则值
 */
public class PrimeRuleVal {

    private String name;
    private String value;

    public PrimeRuleVal() {
    }

    public PrimeRuleVal(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
