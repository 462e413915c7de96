/*
 * Reply of the draft module for one lock request: the source bill it answers, whether it
 * succeeded, the error text, and for each locked draft id the lock log id it recorded. Parsed from
 * the JSON reply; the map is declared with Long keys so the JSON string keys come back as Long.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 票据锁定结果
 */
public class LockResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceBillId;
    private boolean success;
    private String errMsg;
    /** 票据id -> 锁定日志id */
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }

    @Override
    public String toString() {
        return "LockResult{sourceBillId=" + sourceBillId + ", success=" + success + ", errMsg=" + errMsg
                + ", billIdLogIdMap=" + billIdLogIdMap + '}';
    }
}
