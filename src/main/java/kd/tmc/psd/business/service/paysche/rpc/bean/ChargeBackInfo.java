/*
 * Charge-back data of one schedule bill: its pay bills and pay entries and the applied amount.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * 退单信息
 */
public class ChargeBackInfo {

    /**
     * Id of the schedule bill this charge-back is for; the lists below hold its pay bills and pay
     * entries.
     */
    private Long scheId;
    /**
     * Batch pay id is carried as a String, not as a Long like the other ids.
     */
    private String batchPayId;
    /**
     * No default: this list and the next stay null until set, and the JSON text then leaves them
     * out.
     */
    private List<Long> payIdList;
    private List<Long> payEntryIdList;
    private BigDecimal applyAmt;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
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

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    /**
     * Serializes through fastjson, so the text has one key per getter and leaves null properties
     * out by default.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
