/*
 * Dimension code of a sum-schedule prime rule.
 */
package kd.tmc.psd.common.enums;

/**
 * 影响要素
 */
public enum PsdEffectEleEnum {

    /**
     * Each value is the constant name in lower case, for example APPLYDATE gives "applydate"; the
     * enum reads values out through getValue and has no lookup from a value back to a constant.
     */
    APPLYDATE("applydate"),
    EXPECTPAYDATE("expectpaydate"),
    PROJECTSORT("projectsort"),
    PROJECTGROUP("projectgroup"),
    SUPPLIERSORT("suppliersort"),
    SUPPLIERGROUP("suppliergroup"),
    PAYBILLTYPE("paybilltype"),
    FUNDFLOWITEM("fundflowitem");

    private final String value;

    PsdEffectEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
