/*
 * Service the cash module calls on the payment-scheduling module: pay bills created, paid,
 * cancelled, charged back or returned update their schedule bills.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import java.util.List;
import java.util.Set;

/**
 * 付款排程对外服务
 */
public interface PayScheRpcApi {

    /** 付款单撤销付款；返回 PayScheRpcResult 数组 JSON */
    String cancelPay(String payBillIdListJson);

    /** 付款单状态同步；返回 PayScheRpcResult 数组 JSON */
    String synPaySche(String payBillIdListJson);

    /** 付款单付款；返回 PayScheRpcResult 数组 JSON */
    String pay(String payBillIdListJson);

    /** 付款单是否由付款排程生成 */
    boolean isSchePayBill(Long payBillId);

    /** 付款单退单 */
    void chargeBack(String payBillIdListJson);

    /** 付款单退票；返回 PayBillBackResult JSON */
    String backPayBill(Long backPayBillId, String payBillType, List<Long> draftIds, List<Long> schDataIdList);

    /** 付款单退票（PayBillBackRequest JSON）；返回 PayBillBackResult JSON */
    String backPayBillRollBackSchedule(String parameters);

    /** 撤销退票 */
    void backPayBillRollBack(Long backPayBillId);

    /** 由付款排程生成的付款单 */
    Set<Long> getSchePayBills(Set<Long> payBillIds);
}
