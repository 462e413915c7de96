/*
 * Input of the select-bill extension: the schedule, its merged schedules (null when none) and the
 * ids of the drafts left after the ticket rule.
 */
package kd.sdk.tmc.psd.extpoint.param;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 选票二开入参
 */
public class SelectBillParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PayScheduleInfo payScheduleInfo;
    /** 合并排程的明细 */
    private List<PayScheduleInfo> mergeScheduleList;
    /** 规则选出的候选票据id */
    private Set<Long> selectBillIds;

    public SelectBillParam(PayScheduleInfo payScheduleInfo) {
        this.payScheduleInfo = payScheduleInfo;
    }

    public PayScheduleInfo getPayScheduleInfo() {
        return payScheduleInfo;
    }

    public List<PayScheduleInfo> getMergeScheduleList() {
        return mergeScheduleList;
    }

    public void setMergeScheduleList(List<PayScheduleInfo> mergeScheduleList) {
        this.mergeScheduleList = mergeScheduleList;
    }

    public Set<Long> getSelectBillIds() {
        return selectBillIds;
    }

    public void setSelectBillIds(Set<Long> selectBillIds) {
        this.selectBillIds = selectBillIds;
    }
}
