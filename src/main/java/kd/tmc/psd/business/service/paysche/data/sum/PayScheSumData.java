/*
 * One summary card of the processor page: the dimension it groups by and that dimension's value,
 * plus the base-currency totals of its rows (apply, scheduled, draft bill, balance) and the row
 * count. Amounts start at zero.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;

/**
 * 排程汇总数据
 */
public class PayScheSumData extends SumScheData {

    private static final long serialVersionUID = 1L;

    /** 汇总维度 */
    private String dimType;
    /** 维度值 */
    private String dimVal;
    private BigDecimal applyAmt = BigDecimal.ZERO;
    private BigDecimal scheAmt = BigDecimal.ZERO;
    private BigDecimal billAmt = BigDecimal.ZERO;
    private BigDecimal balance = BigDecimal.ZERO;
    /** 排程笔数 */
    private int count;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
