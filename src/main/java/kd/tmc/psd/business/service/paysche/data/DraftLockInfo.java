/*
 * Lock, release or lock-transfer request of one source bill for the draft module
 * (lockOrReleaseBill / changeBillLockInfo): the source bill, for a transfer the target bill that
 * takes the locks over, the business bill number and the draft entries. The property names are
 * sent as JSON.
 */
package kd.tmc.psd.business.service.paysche.data;

/**
 * 票据锁定信息
 */
public class DraftLockInfo extends DraftAmountLockInfo {

    private static final long serialVersionUID = 1L;

    /** 锁定转移的目标单据 */
    private Long targetBillId;
    private String targetBillType;

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }
}
