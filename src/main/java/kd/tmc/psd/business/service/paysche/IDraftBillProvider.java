/*
 * Draft pools of one organization for the automatic bill scheduling. Each call returns a new
 * mutable set the caller may shrink.
 */
package kd.tmc.psd.business.service.paysche;

import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;

/**
 * 单组织票据数据获取接口
 */
public interface IDraftBillProvider {

    /**
     * 获取全部银行承兑汇票（收票）
     */
    Set<DraftBillCoreData> getAllBankBills(Long orgId);

    /**
     * 获取全部银行承兑汇票（付票）
     */
    Set<DraftBillCoreData> getAllBankPayBills(Long orgId);

    /**
     * 获取全部商业承兑汇票（收票）
     */
    Set<DraftBillCoreData> getAllBizBills(Long orgId);

    /**
     * 获取全部商业承兑汇票（付票）
     */
    Set<DraftBillCoreData> getAllBizPayBills(Long orgId);
}
