/*
 * Request of the cash module to return (part of) a pay bill to scheduling.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 退票请求
 */
public class PayBillBackRequest {

    /** 退票的付款单id */
    private Long backPayBillId;
    /**
     * Type code of the returned pay bill, paired with backPayBillId and held as a plain string.
     */
    private String payBillType;
    /** 退回的票据id */
    private List<Long> draftIds;
    /** 付款排程单id */
    private List<Long> schDataIdList;
    /**
     * Free-text reason with no default, so it is null when the request leaves it out.
     */
    private String reason;
    /** 付款排程单id -> 退回金额 */
    private Map<Long, BigDecimal> backPayAmount;

    public Long getBackPayBillId() {
        return backPayBillId;
    }

    public void setBackPayBillId(Long backPayBillId) {
        this.backPayBillId = backPayBillId;
    }

    public String getPayBillType() {
        return payBillType;
    }

    public void setPayBillType(String payBillType) {
        this.payBillType = payBillType;
    }

    public List<Long> getDraftIds() {
        return draftIds;
    }

    public void setDraftIds(List<Long> draftIds) {
        this.draftIds = draftIds;
    }

    public List<Long> getSchDataIdList() {
        return schDataIdList;
    }

    public void setSchDataIdList(List<Long> schDataIdList) {
        this.schDataIdList = schDataIdList;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Declared as Long to BigDecimal so that fastjson, parsing the request, gives Long
     * schedule-bill ids as keys and BigDecimal amounts as values; a lookup with an Integer or
     * String key finds nothing in the HashMap.
     */
    public Map<Long, BigDecimal> getBackPayAmount() {
        return backPayAmount;
    }

    public void setBackPayAmount(Map<Long, BigDecimal> backPayAmount) {
        this.backPayAmount = backPayAmount;
    }
}
