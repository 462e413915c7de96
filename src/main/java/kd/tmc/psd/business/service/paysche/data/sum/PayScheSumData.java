/*
 * One summary card of the processor page: the value of the dimension it groups by, the apply
 * total of its rows (starting at zero) and the row count.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;

/**
 * 排程汇总数据
 */
public class PayScheSumData extends SumScheData {

    private static final long serialVersionUID = 1L;

    /** 维度值 */
    private String dimVal;
    private BigDecimal applyAmt = BigDecimal.ZERO;
    /** 排程笔数 */
    private int count;

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
