/*
 * One schedule bill as pushed to the cash module to create a pay bill. The property names are the
 * wire contract with that module.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 推送付款单的付款排程信息
 */
public class PaySchePayInfo {

    /** 付款排程单id */
    private Long scheId;
    /** 排款金额 */
    private BigDecimal scheAmt;
    /** 排票金额 */
    private BigDecimal draftBillAmt;
    /** 申请金额 */
    private BigDecimal applyAmt;
    /** 排程余额 */
    private BigDecimal scheBalance;
    /** 汇率 */
    private BigDecimal exchangerate;
    /** 付款币别 */
    private Long currencyId;
    /** 申请币别 */
    private Long applyCurrencyId;
    /** 资金用途 */
    private Long fundUsageId;
    /** 结算方式 */
    private Long settleTypeId;
    /** 银行账户 */
    private Long acctBankId;
    /** 现金账户 */
    private Long cashAcctId;
    /** 排票账户 */
    private Long draftPayAcctId;
    /** 付款类型 */
    private Long paymentType;
    /**
     * Id of the bill this schedule came from; its type travels as the String sourceBillType and
     * its entry id as the String sourceEntryId, not as a Long.
     */
    private Long sourceBillId;
    /** 排票结算方式 */
    private Long draftSettleTypeId;
    /** 跨境交易类型 */
    private Long crossTranTypeId;
    /** 汇率表 */
    private Long exratetableId;
    /** 收款单 */
    private Long receiveId;
    /** 排程付款日期 */
    private Date expectDate;
    /** 期望付款日期 */
    private Date expectPayDate;
    /**
     * String here as in ChargeBackInfo, so batch ids compare as text.
     */
    private String batchPayId;
    private String businessType;
    private String institutionCode;
    private String institutionName;
    private String sourceBillType;
    private String sourceEntryId;
    private String payChannel;
    private String draftPayMethod;
    /**
     * String setting kept beside the Long draftSettleTypeId; both go on the wire as separate
     * properties and nothing in this class keeps them in step.
     */
    private String draftSettleType;
    /**
     * All lower case, so its JSON key is "draftpaychannel" while the sibling payChannel is camel
     * case; the key follows the getter name, so renaming either changes the contract.
     */
    private String draftpaychannel;
    /**
     * Status as a String code; its values are not checked here.
     */
    private String scheStatus;
    /** 合并批次号 */
    private String batchSeqNo;
    /**
     * This field and transferpost have no default and stay null until set; fastjson then leaves
     * both keys out of toString.
     */
    private String quotation;
    private String transferpost;
    /** 到单号 */
    private String lcarrivalNo;
    /** 是否合并 */
    private boolean mergeFlag;
    /** 是否承兑行接汇票付款 */
    private boolean isbilldibs;
    /**
     * Draft ids of this schedule; draftInfoMap and draftIdLogIdMap below are also keyed by draft
     * id, but nothing here checks that the three hold the same ids.
     */
    private List<Long> draftBillIds;
    /**
     * Pay bills and pay entries, the same pair as in ChargeBackInfo; both null until set.
     */
    private List<Long> payIdList;
    private List<Long> payEntryIdList;
    /** 二开扩展属性 */
    private Map<String, Object> secondaryFields;
    /** 票据id -> 占用金额 */
    private Map<Long, BigDecimal> draftInfoMap;
    /** 票据id -> 锁定流水id */
    private Map<Long, Long> draftIdLogIdMap;

    /**
     * Getter and setter names fix the JSON keys: fastjson reads and writes properties through
     * them, so renaming a method renames the property on the wire.
     */
    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    /**
     * Amounts are BigDecimal; compare them with compareTo, since equals also checks scale, so 1.0
     * and 1.00 are not equal.
     */
    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public BigDecimal getDraftBillAmt() {
        return draftBillAmt;
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        this.draftBillAmt = draftBillAmt;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public BigDecimal getScheBalance() {
        return scheBalance;
    }

    public void setScheBalance(BigDecimal scheBalance) {
        this.scheBalance = scheBalance;
    }

    /**
     * Lower-case "exchangerate" is the JSON key, taken from this getter name.
     */
    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getApplyCurrencyId() {
        return applyCurrencyId;
    }

    public void setApplyCurrencyId(Long applyCurrencyId) {
        this.applyCurrencyId = applyCurrencyId;
    }

    public Long getFundUsageId() {
        return fundUsageId;
    }

    public void setFundUsageId(Long fundUsageId) {
        this.fundUsageId = fundUsageId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    /**
     * Bank account, cash account and draft pay account are three separate ids; each is null until
     * set.
     */
    public Long getCashAcctId() {
        return cashAcctId;
    }

    public void setCashAcctId(Long cashAcctId) {
        this.cashAcctId = cashAcctId;
    }

    public Long getDraftPayAcctId() {
        return draftPayAcctId;
    }

    public void setDraftPayAcctId(Long draftPayAcctId) {
        this.draftPayAcctId = draftPayAcctId;
    }

    public Long getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Long paymentType) {
        this.paymentType = paymentType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getDraftSettleTypeId() {
        return draftSettleTypeId;
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        this.draftSettleTypeId = draftSettleTypeId;
    }

    public Long getCrossTranTypeId() {
        return crossTranTypeId;
    }

    public void setCrossTranTypeId(Long crossTranTypeId) {
        this.crossTranTypeId = crossTranTypeId;
    }

    public Long getExratetableId() {
        return exratetableId;
    }

    public void setExratetableId(Long exratetableId) {
        this.exratetableId = exratetableId;
    }

    public Long getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(Long receiveId) {
        this.receiveId = receiveId;
    }

    /**
     * Dates go out in fastjson's default form, milliseconds since the epoch, unless the caller
     * serializes with a date format.
     */
    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getExpectPayDate() {
        return expectPayDate;
    }

    public void setExpectPayDate(Date expectPayDate) {
        this.expectPayDate = expectPayDate;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getInstitutionCode() {
        return institutionCode;
    }

    public void setInstitutionCode(String institutionCode) {
        this.institutionCode = institutionCode;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    /**
     * String even though the ids elsewhere are Long; a caller turning it into a number has to
     * handle null.
     */
    public String getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(String sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getDraftPayMethod() {
        return draftPayMethod;
    }

    public void setDraftPayMethod(String draftPayMethod) {
        this.draftPayMethod = draftPayMethod;
    }

    public String getDraftSettleType() {
        return draftSettleType;
    }

    public void setDraftSettleType(String draftSettleType) {
        this.draftSettleType = draftSettleType;
    }

    public String getDraftpaychannel() {
        return draftpaychannel;
    }

    public void setDraftpaychannel(String draftpaychannel) {
        this.draftpaychannel = draftpaychannel;
    }

    public String getScheStatus() {
        return scheStatus;
    }

    public void setScheStatus(String scheStatus) {
        this.scheStatus = scheStatus;
    }

    /**
     * Merge batch number as a String; it is sent apart from mergeFlag and nothing here ties the
     * two together.
     */
    public String getBatchSeqNo() {
        return batchSeqNo;
    }

    public void setBatchSeqNo(String batchSeqNo) {
        this.batchSeqNo = batchSeqNo;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public String getTransferpost() {
        return transferpost;
    }

    public void setTransferpost(String transferpost) {
        this.transferpost = transferpost;
    }

    public String getLcarrivalNo() {
        return lcarrivalNo;
    }

    public void setLcarrivalNo(String lcarrivalNo) {
        this.lcarrivalNo = lcarrivalNo;
    }

    /**
     * Primitive boolean: false when unset or absent from the JSON, and always written by toString.
     */
    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    /**
     * fastjson takes the property name from this getter by dropping "is", giving the key
     * "isbilldibs"; the doubled "is" in the method name is what keeps the key equal to the field
     * name.
     */
    public boolean isIsbilldibs() {
        return isbilldibs;
    }

    public void setIsbilldibs(boolean isbilldibs) {
        this.isbilldibs = isbilldibs;
    }

    /**
     * Returns the list itself, not a copy, so changes by the caller show in this object and in
     * later JSON.
     */
    public List<Long> getDraftBillIds() {
        return draftBillIds;
    }

    public void setDraftBillIds(List<Long> draftBillIds) {
        this.draftBillIds = draftBillIds;
    }

    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    /**
     * Extension values are typed Object, so their types on the far side depend on the JSON parser,
     * not on what was put in; numbers and dates may come back as other types.
     */
    public Map<String, Object> getSecondaryFields() {
        return secondaryFields;
    }

    public void setSecondaryFields(Map<String, Object> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }

    /**
     * Amount per draft id; nothing here checks that its keys match draftBillIds or that the
     * amounts add up to draftBillAmt.
     */
    public Map<Long, BigDecimal> getDraftInfoMap() {
        return draftInfoMap;
    }

    public void setDraftInfoMap(Map<Long, BigDecimal> draftInfoMap) {
        this.draftInfoMap = draftInfoMap;
    }

    /**
     * Same Long-to-Long shape as LockResult's billIdLogIdMap, which maps each locked draft id to
     * its lock log id.
     */
    public Map<Long, Long> getDraftIdLogIdMap() {
        return draftIdLogIdMap;
    }

    public void setDraftIdLogIdMap(Map<Long, Long> draftIdLogIdMap) {
        this.draftIdLogIdMap = draftIdLogIdMap;
    }

    /**
     * Whole object as fastjson text, one key per getter; null properties are left out by default,
     * while both boolean flags always appear.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
