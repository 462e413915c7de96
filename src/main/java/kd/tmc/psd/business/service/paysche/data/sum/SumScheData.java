/*
 * Base of every summary card of the scheduling pages: the summary id its rows share and their
 * scheduled, draft-bill and balance totals in base currency (starting at zero).
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 汇总排程数据
 */
public class SumScheData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long summaryId;
    private BigDecimal scheAmt = BigDecimal.ZERO;
    private BigDecimal billAmt = BigDecimal.ZERO;
    private BigDecimal balance = BigDecimal.ZERO;

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public BigDecimal getBillAmt() {
        return billAmt;
    }

    public void setBillAmt(BigDecimal billAmt) {
        this.billAmt = billAmt;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
