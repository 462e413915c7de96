package kd.tmc.psd.business.service.paysche;

import java.util.Map;
import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;

/**
 * 批量拆单和自动执行数据获取接口
 */
public interface IDraftBillBatchProvider {

    /**
     * 获取业务汇票
     *
     * @param orgIds 付款组织ID
     * @param settleType 结算类别
     * @return 业务汇票
     */
    Map<Long, Set<DraftBillCoreData>> getDraftBills(Set<Long> orgIds, String settleType);

    /**
     * 获取支付汇票
     *
     * @param orgIds 付款组织ID
     * @param settleType 结算类别
     * @return 支付汇票
     */
    Map<Long, Set<DraftBillCoreData>> getPayDraftBills(Set<Long> orgIds, String settleType);

    /**
     * 获取全部银行付款单
     *
     * @param orgIds 付款组织ID
     * @return 银行付款单
     */
    Map<Long, Set<DraftBillCoreData>> getAllBankPayBills(Set<Long> orgIds);

    /**
     * 获取全部业务付款单
     *
     * @param orgIds 付款组织ID
     * @return 业务付款单
     */
    Map<Long, Set<DraftBillCoreData>> getAllBizPayBills(Set<Long> orgIds);

    /**
     * 获取全部业务汇票
     *
     * @param orgIds 付款组织ID
     * @return 业务汇票
     */
    Map<Long, Set<DraftBillCoreData>> getAllBizBills(Set<Long> orgIds);

    /**
     * 获取全部银行汇票
     *
     * @param orgIds 付款组织ID
     * @return 银行汇票
     */
    Map<Long, Set<DraftBillCoreData>> getAllBankBills(Set<Long> orgIds);

}
