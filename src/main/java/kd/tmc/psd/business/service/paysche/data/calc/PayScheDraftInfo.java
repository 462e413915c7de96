/*
 * Mutable carrier for one electronic draft used by a payment schedule: the schedule entry it
 * belongs to, the draft, the amount it takes, and draft attributes such as currency, medium, type,
 * split flag, circulation status, sub-package amount and available amount. It has no logic; values
 * go in through the constructors or setters and come back unchanged from the getters.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import java.math.BigDecimal;

/**
 * 排程使用的电票信息载体对象
 */
public class PayScheDraftInfo {

    /**
     * 排程分录主键id
     */
    private Long payScheId;
    /**
     * 电票id
     */
    private Long draftId;
    /**
     * 占用金额
     */
    private BigDecimal transferAmt;

    /**
     * 电票币别
     */
    private Long currencyId;

    /**
     * 排程单号
     */
    private String payScheNumber;

    /**
     * 票据托管标志
     */
    private boolean isBillDibs;

    /**
     * 批次号
     */
    private String batchnum;

    /**
     * 档案整合标志
     */
    private boolean isArchiveMerger;

    /**
     * 票据介质
     */
    private String billmedium;

    /**
     * 票据种类
     */
    private String rptype;

    /**
     * 电票可分拆标志
     */
    private boolean isSplit;

    /**
     * 流通状态
     */
    private String elcCirculateStatus;

    /**
     * 子票包金额
     */
    private BigDecimal sonPakAmt;

    /**
     * 电票登记的流水id
     */
    private Long draftLogId;

    /**
     * 可用金额
     */
    private BigDecimal availableAmount;

    /**
     * Leaves every field at its default: object fields null and the three boolean flags false, so
     * callers must set whatever they later read.
     */
    public PayScheDraftInfo() {
    }

    /**
     * Fills only the schedule entry id, draft id and occupied amount; currency, the other amounts
     * and the log id stay null, and the flags stay false.
     */
    public PayScheDraftInfo(Long payScheId, Long draftId, BigDecimal transferAmt) {
        this.payScheId = payScheId;
        this.draftId = draftId;
        this.transferAmt = transferAmt;
    }

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    /**
     * Returns the stored reference as is; it is null unless the three-argument constructor or the
     * setter supplied it, so arithmetic on it needs a null check.
     */
    public BigDecimal getTransferAmt() {
        return transferAmt;
    }

    public void setTransferAmt(BigDecimal transferAmt) {
        this.transferAmt = transferAmt;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getPayScheNumber() {
        return payScheNumber;
    }

    public void setPayScheNumber(String payScheNumber) {
        this.payScheNumber = payScheNumber;
    }

    public boolean isBillDibs() {
        return isBillDibs;
    }

    /**
     * Bean-style boolean pair: the property is billDibs, read through isBillDibs, while the field
     * itself carries the is prefix.
     */
    public void setBillDibs(boolean billDibs) {
        isBillDibs = billDibs;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    public boolean isArchiveMerger() {
        return isArchiveMerger;
    }

    public void setArchiveMerger(boolean archiveMerger) {
        isArchiveMerger = archiveMerger;
    }

    public String getBillmedium() {
        return billmedium;
    }

    public void setBillmedium(String billmedium) {
        this.billmedium = billmedium;
    }

    public String getRptype() {
        return rptype;
    }

    public void setRptype(String rptype) {
        this.rptype = rptype;
    }

    /**
     * Reads false when never set.
     */
    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    public String getElcCirculateStatus() {
        return elcCirculateStatus;
    }

    public void setElcCirculateStatus(String elcCirculateStatus) {
        this.elcCirculateStatus = elcCirculateStatus;
    }

    public BigDecimal getSonPakAmt() {
        return sonPakAmt;
    }

    public void setSonPakAmt(BigDecimal sonPakAmt) {
        this.sonPakAmt = sonPakAmt;
    }

    public Long getDraftLogId() {
        return draftLogId;
    }

    public void setDraftLogId(Long draftLogId) {
        this.draftLogId = draftLogId;
    }

    /**
     * Kept apart from transferAmt: one is what this schedule entry takes, the other the draft's
     * available amount, and nothing here ties or checks one against the other.
     */
    public BigDecimal getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(BigDecimal availableAmount) {
        this.availableAmount = availableAmount;
    }
}
