/*
 * Amount lock request of one source bill for the draft module's log-based lock calls
 * (lockBillsByLog / updateBillsByLog): source bill, its number and the drafts to lock. The
 * property names are sent as JSON.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 票据金额锁定信息
 */
public class DraftAmountLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceBillId;
    private String sourceBillType;
    /** 业务单据编号 */
    private String bizBillNo;
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    /**
     * Never null on a new object, so callers may add to it directly.
     */
    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }
}
