/*
 * Snapshot kept in the cache while a return is in progress, so it can be rolled back: the new
 * bills, the old bills' values and entries, and the draft-lock move.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 退票回滚缓存
 */
public class PaySchBackCacheInfo {

    /** 新生成的付款排程单id */
    private List<Long> newPaySchIdList;
    /** 原付款排程单id -> 字段值 */
    private Map<Long, Map<String, Object>> oldPaySchInfoMap;
    /** 原付款排程单id -> 分录字段值 */
    private Map<Long, List<Map<String, Object>>> oldPaySchEntryInfoMap;
    /**
     * Source and target bill of the draft-lock move, in the same roles as in DraftLockInfo: the
     * source gives its locks up and the target takes them over.
     */
    private Long sourceBillId;
    private String sourceBillType;
    private Long targetBillId;
    private String targetBillType;
    /** 票据id */
    private List<Long> billIdList;

    /**
     * No field here has a default, so each getter returns null until its setter has run.
     */
    public List<Long> getNewPaySchIdList() {
        return newPaySchIdList;
    }

    public void setNewPaySchIdList(List<Long> newPaySchIdList) {
        this.newPaySchIdList = newPaySchIdList;
    }

    /**
     * Each old bill's field values are held as plain Object, so if the snapshot is parsed back
     * from JSON their runtime types are whatever the parser chose, not the bill's own field types.
     */
    public Map<Long, Map<String, Object>> getOldPaySchInfoMap() {
        return oldPaySchInfoMap;
    }

    public void setOldPaySchInfoMap(Map<Long, Map<String, Object>> oldPaySchInfoMap) {
        this.oldPaySchInfoMap = oldPaySchInfoMap;
    }

    /**
     * One list of field maps per old bill and one map per entry row, keyed by the same bill id as
     * oldPaySchInfoMap.
     */
    public Map<Long, List<Map<String, Object>>> getOldPaySchEntryInfoMap() {
        return oldPaySchEntryInfoMap;
    }

    public void setOldPaySchEntryInfoMap(Map<Long, List<Map<String, Object>>> oldPaySchEntryInfoMap) {
        this.oldPaySchEntryInfoMap = oldPaySchEntryInfoMap;
    }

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

    public List<Long> getBillIdList() {
        return billIdList;
    }

    public void setBillIdList(List<Long> billIdList) {
        this.billIdList = billIdList;
    }

    /**
     * Writes the whole snapshot with fastjson, nested maps and lists included; null properties are
     * left out by default.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
