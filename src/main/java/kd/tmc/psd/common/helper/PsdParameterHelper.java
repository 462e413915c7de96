/*
 * Reads parameters of the payment-scheduling app for an org.
 */
package kd.tmc.psd.common.helper;

import kd.bos.entity.AppMetadataCache;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 付款排程参数工具
 */
public class PsdParameterHelper {

    /** 参数的文本值，未设置时为 null */
    public static String getAppStringParameter(Long orgId, String key) {
        Object value = TmcParameterHelper.getAppParameter(AppMetadataCache.getAppInfo("psd").getId(), orgId, key);
        return value == null ? null : value.toString();
    }
}
