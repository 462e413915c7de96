/*
 * Outcome of one scheduling-service call: the result value, the error messages (success means no
 * message), whether the page must ask the user to confirm, whether it must reload its grid, and the
 * rows the page must drop.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

/**
 * 排程处理结果
 */
public class PayScheProcessResult<T> {

    private T result;
    private List<String> errMsgList = new ArrayList<>(4);
    /** 需要用户确认 */
    private boolean needConfirm;
    /** 需要重新加载 */
    private boolean reload;
    /** 需要删除的排程数据 */
    private List<PayScheCalcModel> needDeleteDataList = new ArrayList<>(4);

    public PayScheProcessResult() {
    }

    public PayScheProcessResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public List<String> getErrMsgList() {
        return errMsgList;
    }

    public void addErrorMessage(String errMsg) {
        errMsgList.add(errMsg);
    }

    public boolean isSuccess() {
        return errMsgList.isEmpty();
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public List<PayScheCalcModel> getNeedDeleteDataList() {
        return needDeleteDataList;
    }

    public void setNeedDeleteDataList(List<PayScheCalcModel> needDeleteDataList) {
        this.needDeleteDataList = needDeleteDataList;
    }
}
