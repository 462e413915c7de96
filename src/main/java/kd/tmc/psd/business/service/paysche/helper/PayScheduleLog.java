/*
 * Writes one log line per schedule-bill operation check (withdraw, charge back): the operation
 * name and the bill numbers.
 */
package kd.tmc.psd.business.service.paysche.helper;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 付款排程操作日志
 */
public class PayScheduleLog {

    private static final Log logger = LogFactory.getLog(PayScheduleLog.class);

    private static final PayScheduleLog INSTANCE = new PayScheduleLog();

    private PayScheduleLog() {
    }

    public static PayScheduleLog getInstance() {
        return INSTANCE;
    }

    public void logPaySchedule(List<String> billNos, String opName) {
        logger.info("付款排程单{}：{}", opName, billNos);
    }
}
