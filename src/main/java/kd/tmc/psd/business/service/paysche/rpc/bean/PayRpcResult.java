/*
 * Reply group of the cash module's pushPayBill: its status, the pay bills created per schedule,
 * the schedules that failed, a message and the pay entries deleted.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 推送付款单结果
 */
public class PayRpcResult {

    private RpcStatus status;
    /** 成功结果 */
    private List<PayScheRpcResult> successList = new ArrayList<>();
    /** 失败的付款排程单id */
    private List<Long> errPayScheIdList = new ArrayList<>();
    private String errMsg;
    /** 删除的付款单分录id */
    private Set<Long> delEntryIdSet;

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public List<PayScheRpcResult> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<PayScheRpcResult> successList) {
        this.successList = successList;
    }

    public List<Long> getErrPayScheIdList() {
        return errPayScheIdList;
    }

    public void setErrPayScheIdList(List<Long> errPayScheIdList) {
        this.errPayScheIdList = errPayScheIdList;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Set<Long> getDelEntryIdSet() {
        return delEntryIdSet;
    }

    public void setDelEntryIdSet(Set<Long> delEntryIdSet) {
        this.delEntryIdSet = delEntryIdSet;
    }
}
