// Stand-in for the treasury framework's SerialNumberHelper: serial numbers kept per key as
// `bos_serialrule` records {key, last} in the store.
package kd.tmc.fbp.common.helper;

import java.util.LinkedList;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SerialNumberHelper {

    private SerialNumberHelper() {
    }

    /** count serial numbers of the entity field, zero-padded to digits. */
    public static Queue<String> getSerialNum(String entity, String field, String prefix, int digits, int count) {
        long first = next(entity + "." + field, count);
        Queue<String> numbers = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            numbers.add(prefix + String.format("%0" + digits + "d", first + i));
        }
        return numbers;
    }

    /** Reserves count numbers of the key and returns the first. */
    static long next(String key, int count) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_serialrule", "key,last",
                new QFilter[] { new QFilter("key", "=", key) });
        DynamicObject rule;
        if (rules.length > 0) {
            rule = rules[0];
        } else {
            rule = BusinessDataServiceHelper.newDynamicObject("bos_serialrule");
            rule.set("id", DB.genGlobalLongId());
            rule.set("key", key);
        }
        long last = rule.getLong("last");
        rule.set("last", last + count);
        SaveServiceHelper.save(new DynamicObject[] { rule });
        return last + 1;
    }
}
