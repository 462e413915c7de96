/*
 * One pass of automatic scheduling (expect date, bill or fund) over the waiting plans, in list
 * order, up to a total amount.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;

/**
 * 自动排程执行器
 */
public interface IAutoPayScheExecutor {

    /**
     * @param totalAmt 可排总额，null 表示不限
     */
    void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt);
}
