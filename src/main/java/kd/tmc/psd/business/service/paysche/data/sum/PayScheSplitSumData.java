/*
 * Summary of a split: scheduled and draft-bill totals in base currency, what the original apply
 * amount still lacks after them, and the apply amount not yet given to a part. All start at zero.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;

/**
 * 拆分汇总数据
 */
public class PayScheSplitSumData extends SumScheData {

    private static final long serialVersionUID = 1L;

    /** 未拆分余额 */
    private BigDecimal splitBalance = BigDecimal.ZERO;

    public BigDecimal getSplitBalance() {
        return splitBalance;
    }

    public void setSplitBalance(BigDecimal splitBalance) {
        this.splitBalance = splitBalance;
    }
}
