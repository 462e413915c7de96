// Stand-in for the host platform's EntityMetadataCache: reads metadata/<entity>.json from the classpath
// into a MainEntityType (once per entity).
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = parse(entityNumber, read("metadata/" + entityNumber + ".json"));
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    private static JSONObject read(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : EntityMetadataCache.class.getClassLoader()).getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata " + resource + " on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MainEntityType parse(String entityNumber, JSONObject json) {
        JSONObject operations = json.getJSONObject("operations");
        MainEntityType type = new MainEntityType(entityNumber, json.getString("alias"),
                operations != null ? operations : new JSONObject(true));
        JSONObject names = new JSONObject();
        names.put("names", json.containsKey("names") ? json.getJSONObject("names") : new JSONObject());
        names.put("defaults", json.containsKey("defaults") ? json.getJSONObject("defaults") : new JSONObject());
        addFields(type, json.getJSONObject("fields"), names);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(key);
                addFields(rowType, entries.getJSONObject(key).getJSONObject("fields"), names);
                type.registerProperty(named(new EntryProp(key, rowType), names));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject names) {
        type.registerProperty(new DynamicProperty("id", "id"));
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            if ("id".equals(key)) {
                continue;
            }
            String[] kind = fields.getString(key).split(":", 2);
            DynamicProperty p;
            switch (kind[0]) {
                case "text": case "integer": case "long": case "decimal": case "date": case "datetime": case "boolean":
                    p = new DynamicProperty(key, kind[0]);
                    break;
                case "basedata":
                    p = new BasedataProp(key, kind[1]);
                    break;
                case "itemclass":
                    p = new ItemClassProp(key, kind[1]);
                    break;
                case "mulbasedata":
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.registerProperty(new DynamicProperty("id", "id"));
                    rowType.registerProperty(new BasedataProp("fbasedataid", kind[1]));
                    p = new MulBasedataProp(key, kind[1], rowType);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown field type " + fields.getString(key) + " of " + key);
            }
            type.registerProperty(named(p, names));
        }
    }

    /** Display name and default of a field, from the entity's "names" and "defaults". */
    private static DynamicProperty named(DynamicProperty p, JSONObject names) {
        if (names.getJSONObject("names").containsKey(p.getName())) {
            p.setDisplayName(new LocaleString(names.getJSONObject("names").getString(p.getName())));
        }
        p.setDefaultValue(names.getJSONObject("defaults").get(p.getName()));
        return p;
    }
}
