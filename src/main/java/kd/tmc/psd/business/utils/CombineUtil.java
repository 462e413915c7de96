/*
 * Builds a combine number of the form org id, dash, today as yyyyMMdd, dash, then an 8-digit
 * serial drawn from SerialNumberHelper for psd_schebillcalc.
 */
package kd.tmc.psd.business.utils;

import java.util.Queue;

import kd.tmc.fbp.common.helper.SerialNumberHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.time.DateFormatUtils;

public class CombineUtil {

    public static String generateCombineNum(Long orgId){
        // A null org id gives an empty prefix, so the number then begins with the dash.
        String orgIdStr = EmptyUtil.isEmpty(orgId)?"":orgId.toString();
        StringBuilder numberStr = new StringBuilder(orgIdStr);
        numberStr.append("-").append(DateFormatUtils.format(System.currentTimeMillis(),"yyyyMMdd"));
        //生成8位合并单编号流水号
        Queue<String> serialNumberQueue = SerialNumberHelper.getSerialNum("psd_schebillcalc","e_batchnum","",8,1);
        // Queue.remove throws if the helper returned no serial number.
        numberStr.append("-").append(serialNumberQueue.remove());
        return numberStr.toString();
    }
}
