/*
 * Dimension code of a sum-schedule prime rule.
 */
package kd.tmc.psd.common.enums;

/**
 * 影响要素
 */
public enum PsdEffectEleEnum {

    APPLYDATE("applydate", "申请日期"),
    EXPECTPAYDATE("expectpaydate", "期望付款日期"),
    PROJECTSORT("projectsort", "项目分类"),
    PROJECTGROUP("projectgroup", "项目"),
    SUPPLIERSORT("suppliersort", "供应商分类"),
    SUPPLIERGROUP("suppliergroup", "供应商"),
    PAYBILLTYPE("paybilltype", "付款类型"),
    FUNDFLOWITEM("fundflowitem", "资金用途");

    private final String value;
    private final String name;

    PsdEffectEleEnum(String value, String name) {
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
