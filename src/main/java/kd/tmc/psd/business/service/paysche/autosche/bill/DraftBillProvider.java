/*
 * Draft pools of one organization, taken from the batch provider. The batch provider keys its
 * results by each bill's own company, while its queries already keep to the bills the organization
 * may use (its own, pooled for it, or drawn by it), so every key's bills are merged into one new
 * mutable set. It delegates instead of subclassing, because getDraftBills(List) returns a set here
 * and a map there.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.tmc.psd.business.service.paysche.IDraftBillProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;

/**
 * 单组织票据数据获取实现
 */
public class DraftBillProvider implements IDraftBillProvider {

    private final DraftBillBatchProvider batchProvider = DraftBillBatchProvider.getInstance();

    private DraftBillProvider() {
    }

    private static class Singleton {
        private static final DraftBillProvider INSTANCE = new DraftBillProvider();
    }

    public static DraftBillProvider getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public Set<DraftBillCoreData> getAllBankBills(Long orgId) {
        return merge(batchProvider.getAllBankBills(Collections.singleton(orgId)));
    }

    @Override
    public Set<DraftBillCoreData> getAllBankPayBills(Long orgId) {
        return merge(batchProvider.getAllBankPayBills(Collections.singleton(orgId)));
    }

    @Override
    public Set<DraftBillCoreData> getAllBizBills(Long orgId) {
        return merge(batchProvider.getAllBizBills(Collections.singleton(orgId)));
    }

    @Override
    public Set<DraftBillCoreData> getAllBizPayBills(Long orgId) {
        return merge(batchProvider.getAllBizPayBills(Collections.singleton(orgId)));
    }

    /**
     * 按条件查询收款票据
     */
    public Set<DraftBillCoreData> getDraftBills(List<QFilter> filters) {
        return merge(batchProvider.getDraftBills(filters));
    }

    private static Set<DraftBillCoreData> merge(Map<Long, Set<DraftBillCoreData>> billMap) {
        Set<DraftBillCoreData> bills = new HashSet<>(16);
        billMap.values().forEach(bills::addAll);
        return bills;
    }
}
