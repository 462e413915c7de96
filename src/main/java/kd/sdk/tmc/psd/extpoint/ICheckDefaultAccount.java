/*
 * Extension point asked whether a default-account row may serve a schedule. A null answer (or no
 * extension) leaves the row accepted.
 */
package kd.sdk.tmc.psd.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;

/**
 * 付款排程选择默认排程或排票账户校验二开扩展接口
 */
public interface ICheckDefaultAccount {

    /**
     * @param scheduleInfo 付款排程信息
     * @param mappingRow   psd_defaultaccount 的分录行
     * @return true 可用，false 不可用，null 不干预
     */
    Boolean validate(PayScheduleInfo scheduleInfo, DynamicObject mappingRow);
}
