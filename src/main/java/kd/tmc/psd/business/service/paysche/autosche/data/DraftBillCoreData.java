/*
 * Core facts of one draft bill that the automatic bill scheduling picks from: amounts, expiry date,
 * acceptor bank, currency, lock state, linked settlement types, source system, drawer account and
 * receiver name. Two instances are equal when their ids are equal, so a set of bills can drop the
 * bills of a set of ids wrapped with the id constructor.
 */
package kd.tmc.psd.business.service.paysche.autosche.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * 票据核心数据
 */
public class DraftBillCoreData {

    private Long id;
    /** 票面金额 */
    private BigDecimal amt;
    /** 可用金额 */
    private BigDecimal avaliableAmount;
    /** 到期日期 */
    private Date date;
    /** 承兑行行号 */
    private String bankCode;
    private Long currencyId;
    /** 锁定来源单据id */
    private Long lockSourceId;
    private boolean locked;
    /** 票据类型关联的结算方式 */
    private Set<Long> settleTypeIdLst;
    /** 来源系统 */
    private String sourceSys;
    /** 出票人账户 */
    private Long accountId;
    /** 收款人名称 */
    private String recName;

    public DraftBillCoreData() {
    }

    public DraftBillCoreData(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getAvaliableAmount() {
        return avaliableAmount;
    }

    public void setAvaliableAmount(BigDecimal avaliableAmount) {
        this.avaliableAmount = avaliableAmount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getLockSourceId() {
        return lockSourceId;
    }

    public void setLockSourceId(Long lockSourceId) {
        this.lockSourceId = lockSourceId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Set<Long> getSettleTypeIdLst() {
        return settleTypeIdLst;
    }

    public void setSettleTypeIdLst(Set<Long> settleTypeIdLst) {
        this.settleTypeIdLst = settleTypeIdLst;
    }

    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DraftBillCoreData && Objects.equals(id, ((DraftBillCoreData) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
