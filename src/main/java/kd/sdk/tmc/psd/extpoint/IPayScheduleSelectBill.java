/*
 * Extension point run after the ticket rule has filtered the candidate drafts. A non-null answer
 * replaces the candidates by these draft ids (an empty set drops them all); null keeps them.
 */
package kd.sdk.tmc.psd.extpoint;

import java.util.Set;

import kd.sdk.tmc.psd.extpoint.param.SelectBillParam;

/**
 * 付款排程选票规则选票二开扩展接口
 */
public interface IPayScheduleSelectBill {

    Set<Long> selectBills(SelectBillParam param);
}
