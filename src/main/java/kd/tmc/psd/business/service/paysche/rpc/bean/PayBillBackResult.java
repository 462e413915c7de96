/*
 * Reply to a return request: the new schedule bills split off, the original ones, and an error.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;

/**
 * 退票结果
 */
public class PayBillBackResult {

    private String errMsg;
    private List<Long> newPaySchBillIdList;
    private List<Long> oldPaySchBillIdList;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<Long> getNewPaySchBillIdList() {
        return newPaySchBillIdList;
    }

    public void setNewPaySchBillIdList(List<Long> newPaySchBillIdList) {
        this.newPaySchBillIdList = newPaySchBillIdList;
    }

    public List<Long> getOldPaySchBillIdList() {
        return oldPaySchBillIdList;
    }

    public void setOldPaySchBillIdList(List<Long> oldPaySchBillIdList) {
        this.oldPaySchBillIdList = oldPaySchBillIdList;
    }
}
