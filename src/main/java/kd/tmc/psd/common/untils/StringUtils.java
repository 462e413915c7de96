/*
 * Small string helpers of the payment-scheduling module.
 */
package kd.tmc.psd.common.untils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** 截到最多 max 个字符 */
    public static String maxString(String str, int max) {
        // Null, and strings of at most max characters, come back unchanged, so maxString("abcdef",
        // 4) gives "abcd"; a negative max makes substring throw.
        return str == null || str.length() <= max ? str : str.substring(0, max);
    }

    /** 实体为别名实体时换成真实实体，其余原样返回（null 亦然） */
    public static String checkEntityType(String entityType, String aliasEntity, String realEntity) {
        // equals is called on aliasEntity, so aliasEntity must not be null, while a null
        // entityType simply comes back.
        return aliasEntity.equals(entityType) ? realEntity : entityType;
    }
}
