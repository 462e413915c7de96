/*
 * Result for one schedule bill of a call between the modules: the bill, the pay bill and entry
 * it is linked to, status and message.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;


/**
 * 付款排程服务结果
 */
public class PayScheRpcResult {

    /** 付款排程单id */
    private Long payScheId;
    /** 付款单id */
    private Long payBillId;
    /** 付款单分录id */
    private Long payBillEntryId;
    private RpcStatus status;
    private String errMsg;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
