/*
 * Input of one-key automatic scheduling for one org: the schedules, the page they belong to, the
 * draft pools to pick from and the org's default accounts. The schedule list is kept as given
 * (callers add to it); a draft pool that was not given reads as one empty set.
 */
package kd.tmc.psd.business.bean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 自动排程参数
 */
public class PayScheParam {

    private Long orgId;
    /**
     * Unlike the draft pools, this list stays null until set; the getter hands out the stored list
     * itself, so changes made through it reach every holder of this parameter.
     */
    private List<PayScheCalcModel> scheDataList;
    private String pageId;
    /** 一键排程 */
    private boolean oneKeySche;
    /**
     * Each of the four pools is created lazily by its getter, so two gets on an unset pool return
     * the same set and additions through the first are seen by the second.
     */
    private Set<DraftBillCoreData> bankBills;
    private Set<DraftBillCoreData> bankPayBills;
    private Set<DraftBillCoreData> bizBills;
    private Set<DraftBillCoreData> bizPayBills;
    /** 组织默认现金账户 */
    private DynamicObject defaultCashAccounts;
    /** 组织默认银行账户 */
    private DynamicObject defaultBankAccounts;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<PayScheCalcModel> getScheDataList() {
        return scheDataList;
    }

    public void setScheDataList(List<PayScheCalcModel> scheDataList) {
        this.scheDataList = scheDataList;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * False unless set, since a primitive boolean field defaults to false.
     */
    public boolean isOneKeySche() {
        return oneKeySche;
    }

    public void setOneKeySche(boolean oneKeySche) {
        this.oneKeySche = oneKeySche;
    }

    public Set<DraftBillCoreData> getBankBills() {
        // The assignment inside the conditional stores the new set before returning it; without it
        // each call would return a different empty set and callers' additions would be lost.
        return bankBills == null ? (bankBills = new HashSet<>()) : bankBills;
    }

    /**
     * Passing null makes the next getBankBills call start a fresh empty set; a non-null set is
     * kept and returned as given.
     */
    public void setBankBills(Set<DraftBillCoreData> bankBills) {
        this.bankBills = bankBills;
    }

    public Set<DraftBillCoreData> getBankPayBills() {
        return bankPayBills == null ? (bankPayBills = new HashSet<>()) : bankPayBills;
    }

    public void setBankPayBills(Set<DraftBillCoreData> bankPayBills) {
        this.bankPayBills = bankPayBills;
    }

    public Set<DraftBillCoreData> getBizBills() {
        return bizBills == null ? (bizBills = new HashSet<>()) : bizBills;
    }

    public void setBizBills(Set<DraftBillCoreData> bizBills) {
        this.bizBills = bizBills;
    }

    public Set<DraftBillCoreData> getBizPayBills() {
        return bizPayBills == null ? (bizPayBills = new HashSet<>()) : bizPayBills;
    }

    public void setBizPayBills(Set<DraftBillCoreData> bizPayBills) {
        this.bizPayBills = bizPayBills;
    }

    /**
     * There is no lazy default here: the value is null when never set, so callers must check it
     * before reading the org's default cash accounts.
     */
    public DynamicObject getDefaultCashAccounts() {
        return defaultCashAccounts;
    }

    public void setDefaultCashAccounts(DynamicObject defaultCashAccounts) {
        this.defaultCashAccounts = defaultCashAccounts;
    }

    /**
     * Like the cash accounts, null until set.
     */
    public DynamicObject getDefaultBankAccounts() {
        return defaultBankAccounts;
    }

    public void setDefaultBankAccounts(DynamicObject defaultBankAccounts) {
        this.defaultBankAccounts = defaultBankAccounts;
    }
}
