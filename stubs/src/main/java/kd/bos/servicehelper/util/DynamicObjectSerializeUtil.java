// Stand-in for the host platform's DynamicObjectSerializeUtil: rows as a JSON array of objects in the
// data-file form (base data = id, multi base data = ids, dates as text), and back.
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] rows, DynamicObjectType rowType) {
        JSONArray array = new JSONArray();
        for (Object row : rows) {
            array.add(Store.toRaw((DynamicObject) row));
        }
        return array.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String json, DynamicObjectType rowType) {
        JSONArray array = (JSONArray) JSON.parse(json, Feature.OrderedField);
        Object[] rows = new Object[array.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Store.fromRaw(rowType, (Map<String, Object>) array.get(i));
        }
        return rows;
    }
}
