// Stand-in for the treasury framework's CodeRuleHelper: bill numbers "<ENTITY>-<8-digit serial>", one
// serial per entity (kept in `bos_serialrule`).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    public static String generateNumber(String entity, DynamicObject data, String orgId, String defaultNumber) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase();
        return String.format("%s-%08d", prefix, SerialNumberHelper.next("billno." + entity, 1));
    }
}
