/*
 * Customer extension point for picking drafts in the automatic bill pass. The class named by the
 * psd app parameter implclass (public, no-argument constructor) is used when parameter secdev is
 * on. It writes draftBillIds and draftBillAmt on each plan's schedule row and returns the draft
 * ids to lock.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;

/**
 * 二开选票接口
 */
public interface IPayScheBill {

    /**
     * @param totalAmt 可排总额，null 表示不限
     * @return 选中的票据id
     */
    Set<Long> selectBill(List<WaitScheData> waitScheDataList, Set<DraftBillCoreData> bizPayBills,
                         Set<DraftBillCoreData> bankBills, Set<DraftBillCoreData> bizBills, BigDecimal totalAmt);
}
