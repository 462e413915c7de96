/*
 * Drafts picked on one scheduling page but not yet saved. The set lives in the distributed cache
 * under the page id, so two rows or plans of the page cannot take the same draft before the save
 * locks it for real through the draft module. Without a page id nothing is kept.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.DistributeSessionlessCache;
import kd.tmc.fbp.common.helper.TmcCacheHelper;

/**
 * 页面票据锁定缓存
 */
public class DraftBillLockCache {

    private static final String KEY_PREFIX = "TMC:PSD:DRAFTLOCK:";

    /** 缓存有效期（秒） */
    private static final int TIMEOUT = 7200;

    private final String cacheKey;

    public DraftBillLockCache(String pageId) {
        this.cacheKey = pageId == null ? null : KEY_PREFIX + pageId;
    }

    /**
     * 锁定票据
     */
    public void lock(Collection<Long> billIds) {
        if (cacheKey == null || billIds == null || billIds.isEmpty()) {
            return;
        }
        Set<Long> lockedIds = getLockedBillIdSet();
        lockedIds.addAll(billIds);
        save(lockedIds);
    }

    /**
     * 释放票据
     */
    public void release(Collection<Long> billIds) {
        if (cacheKey == null || billIds == null || billIds.isEmpty()) {
            return;
        }
        Set<Long> lockedIds = getLockedBillIdSet();
        if (lockedIds.removeAll(billIds)) {
            save(lockedIds);
        }
    }

    /**
     * 当前页面锁定的票据id，返回新的可修改集合
     */
    public Set<Long> getLockedBillIdSet() {
        Set<Long> lockedIds = new HashSet<>(16);
        if (cacheKey != null) {
            Object cached = TmcCacheHelper.getSessionlessCacheInstance().get(cacheKey);
            if (cached != null) {
                lockedIds.addAll(JSON.parseArray((String) cached, Long.class));
            }
        }
        return lockedIds;
    }

    private void save(Set<Long> lockedIds) {
        DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
        cache.put(cacheKey, JSON.toJSONString(lockedIds), TIMEOUT);
    }
}
