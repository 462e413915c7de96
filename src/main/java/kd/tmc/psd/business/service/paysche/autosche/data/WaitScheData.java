/*
 * One plan waiting for automatic scheduling: the schedule row, the rule that serves it, the amount
 * to cover, and, after the bill pass, whether a bill or fund pass must follow for the balance and
 * the new row split off for it.
 */
package kd.tmc.psd.business.service.paysche.autosche.data;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 待排程数据
 */
public class WaitScheData {

    /** 排程规则 */
    private DynamicObject scheRule;
    private PayScheCalcModel payScheData;
    /** 待排金额 */
    private BigDecimal amount;
    /** 剩余金额，仅在需要继续排票或排资金时设置 */
    private BigDecimal balance;
    private boolean needDoBillSche;
    private boolean needDoFundSche;
    /** 拆分出的新排程 */
    private PayScheCalcModel newScheData;

    public DynamicObject getScheRule() {
        return scheRule;
    }

    public void setScheRule(DynamicObject scheRule) {
        this.scheRule = scheRule;
    }

    public PayScheCalcModel getPayScheData() {
        return payScheData;
    }

    public void setPayScheData(PayScheCalcModel payScheData) {
        this.payScheData = payScheData;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public boolean isNeedDoBillSche() {
        return needDoBillSche;
    }

    public void setNeedDoBillSche(boolean needDoBillSche) {
        this.needDoBillSche = needDoBillSche;
    }

    public boolean isNeedDoFundSche() {
        return needDoFundSche;
    }

    public void setNeedDoFundSche(boolean needDoFundSche) {
        this.needDoFundSche = needDoFundSche;
    }

    public PayScheCalcModel getNewScheData() {
        return newScheData;
    }

    public void setNewScheData(PayScheCalcModel newScheData) {
        this.newScheData = newScheData;
    }
}
