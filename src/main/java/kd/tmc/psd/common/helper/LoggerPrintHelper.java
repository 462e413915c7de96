/*
 * Text of objects for log lines.
 */
package kd.tmc.psd.common.helper;

import java.util.Collection;

import com.alibaba.fastjson.JSON;

/**
 * 日志打印工具
 */
public final class LoggerPrintHelper {

    /** 集合内容，形如 [a, b]；null 为 "null" */
    public static String printCollectionLogger(Collection<?> collection) {
        return String.valueOf(collection);
    }

    public static String printObjectLoggerByToString(Object obj) {
        return String.valueOf(obj);
    }

    /** JSON 文本 */
    public static String printObjectLoggerByJSON(Object obj) {
        return JSON.toJSONString(obj);
    }
}
