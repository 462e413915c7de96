/*
 * Locks, releases and moves draft locks through the draft module's LockDraftService, and remembers
 * what this instance sent so that rollback() can undo it: successful locks are released under the
 * log ids the draft module replied, releases are locked again, and moved locks are moved back,
 * newest call first. One instance serves one operation.
 */
package kd.tmc.psd.business.service.paysche.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.LogBizStatusEnum;
import kd.tmc.psd.business.service.paysche.data.LogOperateTypeEnum;

/**
 * 票据锁定服务
 */
public class DraftLockServiceHelper {

    /**
     * Used only by rollback, to record an undo call that failed together with the infos of that
     * call, so the loop can go on to older calls.
     */
    private static final Log logger = LogFactory.getLog(DraftLockServiceHelper.class);

    /**
     * These are the names of the LockDraftService methods that invoke calls; rollback reads the
     * stored name back from history to tell a lock or release from a moved lock.
     */
    private static final String LOCK_OR_RELEASE = "lockOrReleaseBill";
    private static final String CHANGE_LOCK = "changeBillLockInfo";

    /** 已执行的调用：方法、请求、结果（转移锁定时为null） */
    private final List<Object[]> history = new ArrayList<>(4);

    /**
     * 锁定或释放票据
     *
     * @return one result per lock info; empty, never null
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // An empty or null list reaches neither the draft module nor history, so rollback has
        // nothing to undo for it.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return new ArrayList<>(0);
        }
        // invoke never returns null, so history keeps a list even when the draft module replied
        // nothing, and getUndoInfos then undoes nothing for that call.
        List<LockResult> results = invoke(LOCK_OR_RELEASE, lockInfoList);
        // The results are kept because rollback undoes only the infos the draft module reported as
        // successful, under the log ids it replied.
        history.add(new Object[]{LOCK_OR_RELEASE, lockInfoList, results});
        return results;
    }

    /**
     * 转移票据锁定：由来源单据转给目标单据
     */
    public void changeDraftLock(List<DraftLockInfo> lockInfoList) {
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        // The reply is not kept, since rollback moves every info of the call back whatever the
        // draft module answered.
        invoke(CHANGE_LOCK, lockInfoList);
        history.add(new Object[]{CHANGE_LOCK, lockInfoList, null});
    }

    /**
     * 回滚本实例执行过的锁定操作，不抛出异常
     */
    @SuppressWarnings("unchecked")
    public void rollback() {
        // Newest first, so a lock that was later moved is moved back before it is released; lock A
        // then move A to B is undone as move B to A, then release A.
        for (int i = history.size() - 1; i >= 0; i--) {
            Object[] call = history.get(i);
            List<DraftLockInfo> infos = (List<DraftLockInfo>) call[1];
            // Each call is undone in its own try, so a failing undo is logged and the older calls
            // are still undone.
            try {
                if (CHANGE_LOCK.equals(call[0])) {
                    List<DraftLockInfo> backInfos = new ArrayList<>(infos.size());
                    for (DraftLockInfo info : infos) {
                        // The inverse move swaps the bills: the old target becomes the source, the
                        // old source becomes the target, and the same sub infos go back.
                        DraftLockInfo back = newInfo(info.getTargetBillId(), info.getTargetBillType(), info.getBizBillNo());
                        back.setTargetBillId(info.getSourceBillId());
                        back.setTargetBillType(info.getSourceBillType());
                        back.setLockSubInfoList(info.getLockSubInfoList());
                        backInfos.add(back);
                    }
                    invoke(CHANGE_LOCK, backInfos);
                } else {
                    List<DraftLockInfo> undoInfos = getUndoInfos(infos, (List<LockResult>) call[2]);
                    if (!undoInfos.isEmpty()) {
                        invoke(LOCK_OR_RELEASE, undoInfos);
                    }
                }
            } catch (Exception e) {
                logger.error("DraftLockServiceHelper rollback failed: " + JSON.toJSONString(infos), e);
            }
        }
        // Clearing makes a second rollback do nothing.
        history.clear();
    }

    /**
     * Inverse requests of the infos the draft module accepted, entries in reverse order.
     */
    private static List<DraftLockInfo> getUndoInfos(List<DraftLockInfo> infos, List<LockResult> results) {
        // Results are matched to infos by source bill id; if two results share an id, the later
        // one wins.
        Map<Long, LockResult> resultMap = new HashMap<>(results.size());
        for (LockResult result : results) {
            resultMap.put(result.getSourceBillId(), result);
        }
        List<DraftLockInfo> undoInfos = new ArrayList<>(infos.size());
        for (DraftLockInfo info : infos) {
            LockResult result = resultMap.get(info.getSourceBillId());
            // Infos that were not accepted or have no sub infos changed nothing, so they get no
            // undo.
            if (result == null || !result.isSuccess() || info.getLockSubInfoList() == null) {
                continue;
            }
            DraftLockInfo undo = newInfo(info.getSourceBillId(), info.getSourceBillType(), info.getBizBillNo());
            List<DraftAmountLockSubInfo> subInfos = new ArrayList<>(info.getLockSubInfoList());
            // The sub infos are undone newest first, on a copy so the recorded request keeps its
            // order.
            Collections.reverse(subInfos);
            for (DraftAmountLockSubInfo sub : subInfos) {
                DraftAmountLockSubInfo undoSub = new DraftAmountLockSubInfo();
                undoSub.setBillId(sub.getBillId());
                undoSub.setBillTrade(sub.getBillTrade());
                undoSub.setDealAmount(sub.getDealAmount());
                // A release (DELETE) is undone by locking again in PROCESS status under the same
                // log id; any other operation is undone by a DELETE.
                if (LogOperateTypeEnum.DELETE.getValue().equals(sub.getOperateType())) {
                    undoSub.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    undoSub.setBillLogId(sub.getBillLogId());
                } else {
                    undoSub.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    // The log id the draft module replied for this draft is used first; the
                    // request's own log id is the fallback.
                    Long logId = result.getBillIdLogIdMap().get(sub.getBillId());
                    undoSub.setBillLogId(logId != null ? logId : sub.getBillLogId());
                }
                undo.getLockSubInfoList().add(undoSub);
            }
            undoInfos.add(undo);
        }
        return undoInfos;
    }

    /**
     * Only the source and the business number are set; callers add the target and the sub infos.
     */
    private static DraftLockInfo newInfo(Long sourceBillId, String sourceBillType, String bizBillNo) {
        DraftLockInfo info = new DraftLockInfo();
        info.setSourceBillId(sourceBillId);
        info.setSourceBillType(sourceBillType);
        info.setBizBillNo(bizBillNo);
        return info;
    }

    /**
     * The list is sent as one JSON string to LockDraftService of the cdm app in the tmc cloud, and
     * the JSON reply is parsed.
     */
    private static List<LockResult> invoke(String method, List<DraftLockInfo> lockInfoList) {
        Object result = DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", method,
                new Object[]{JSON.toJSONString(lockInfoList)});
        List<LockResult> results = result == null ? null : JSON.parseArray((String) result, LockResult.class);
        // A null reply or parse gives an empty list, so callers and history never get null.
        return results == null ? new ArrayList<>(0) : results;
    }
}
