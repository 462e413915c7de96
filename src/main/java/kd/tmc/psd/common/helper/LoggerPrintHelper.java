/*
 * Text of objects for log lines; never throws.
 */
package kd.tmc.psd.common.helper;

import java.util.Arrays;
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

    /** JSON 文本，无法序列化时退回 toString */
    public static String printObjectLoggerByJSON(Object obj) {
        try {
            return JSON.toJSONString(obj);
        } catch (Throwable e) {
            return obj instanceof Object[] ? Arrays.toString((Object[]) obj) : String.valueOf(obj);
        }
    }
}
