/*
 * Parameters of one summary scheduling run: the prime rule that orders the plans, and the caps of the bill and fund passes (null: no cap; a zero bill
 * cap skips the bill pass).
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

import java.math.BigDecimal;

/**
 * 汇总排程信息
 */
public class SumScheInfo {

    /** 优先级规则id */
    private Long primaryRuleId;
    /** 票据排程总额 */
    private BigDecimal billTotalAmt;
    /** 资金排程总额 */
    private BigDecimal fundTotalAmt;

    public Long getPrimaryRuleId() {
        return primaryRuleId;
    }

    public void setPrimaryRuleId(Long primaryRuleId) {
        this.primaryRuleId = primaryRuleId;
    }

    public BigDecimal getBillTotalAmt() {
        return billTotalAmt;
    }

    public void setBillTotalAmt(BigDecimal billTotalAmt) {
        this.billTotalAmt = billTotalAmt;
    }

    public BigDecimal getFundTotalAmt() {
        return fundTotalAmt;
    }

    public void setFundTotalAmt(BigDecimal fundTotalAmt) {
        this.fundTotalAmt = fundTotalAmt;
    }
}
