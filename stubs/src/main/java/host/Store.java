// Stand-in for the host platform's database: an in-memory store of records per entity, kept in the
// data-file form (field -> value; base data = id; multi base data = array of ids; entry = array of
// rows; dates as text), filled from the preset data/*.json on the classpath and the data file, and
// written back to the data file. Writes inside a transaction are undone on rollback.
package host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class Store {

    private static final Map<String, LinkedHashMap<Long, JSONObject>> TABLES = new LinkedHashMap<>();
    /** The stored form each loaded or saved object was last in sync with (what update compares to). */
    private static final Map<DynamicObject, JSONObject> SYNCED = Collections.synchronizedMap(new WeakHashMap<>());
    /** Undo logs of the open transactions, innermost first: "entity#id" -> {entity, id, old record}. */
    private static final Deque<Map<String, Object[]>> LOGS = new ArrayDeque<>();
    private static long lastId;

    private Store() {
    }

    /** Clears the store, then loads every preset data/*.json on the classpath, then the data file. */
    public static synchronized void open(File dataFile) {
        TABLES.clear();
        SYNCED.clear();
        LOGS.clear();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> dirs = (loader != null ? loader : Store.class.getClassLoader()).getResources("data");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json")) : null;
                if (files != null) {
                    Arrays.sort(files);
                    for (File f : files) {
                        loadFile(f);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (dataFile != null && dataFile.exists()) {
            loadFile(dataFile);
        }
    }

    private static void loadFile(File file) {
        JSONObject root;
        try {
            root = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        lastId = Math.max(lastId, maxId(root));
        for (String entity : root.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            table(entity);
            for (Object record : root.getJSONArray(entity)) {
                DynamicObject o = fromRaw(type, (JSONObject) record);
                assignIds(o);
                put(entity, toRaw(o));
            }
        }
    }

    private static long maxId(Object node) {
        long max = 0;
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                max = Math.max(max, "id".equals(e.getKey()) && e.getValue() instanceof Number
                        ? ((Number) e.getValue()).longValue() : maxId(e.getValue()));
            }
        } else if (node instanceof JSONArray) {
            for (Object o : (JSONArray) node) {
                max = Math.max(max, maxId(o));
            }
        }
        return max;
    }

    /** Writes every record of the store to the data file, in the data-file form. */
    public static synchronized void write(File dataFile) {
        JSONObject root = new JSONObject(true);
        for (Map.Entry<String, LinkedHashMap<Long, JSONObject>> e : TABLES.entrySet()) {
            root.put(e.getKey(), new JSONArray(new ArrayList<Object>(e.getValue().values())));
        }
        try {
            Files.write(dataFile.toPath(), JSON.toJSONString(root, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new id, above every id in the store and every id handed out before. */
    public static synchronized long nextId() {
        return ++lastId;
    }

    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(TABLES.keySet());
    }

    /** The record with that primary key as a full object, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Long, JSONObject> table = TABLES.get(entity);
        JSONObject record = table == null ? null : table.get(Values.toLong(pk));
        return record == null ? null : synced(fromRaw(EntityMetadataCache.getDataEntityType(entity), record), record);
    }

    /** Every record of the entity as full objects, in store order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Long, JSONObject> table = TABLES.get(entity);
        if (table != null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (JSONObject record : table.values()) {
                list.add(synced(fromRaw(type, record), record));
            }
        }
        return list;
    }

    /** Inserts or replaces the whole record (entries as they are now); new header/rows get ids. */
    public static synchronized void save(DynamicObject o) {
        assignIds(o);
        JSONObject record = toRaw(o);
        put(o.getDataEntityType().getName(), record);
        synced(o, record);
    }

    /** Writes only the fields (and collections) that differ from what the object was loaded with. */
    public static synchronized void update(DynamicObject o) {
        assignIds(o);
        String entity = o.getDataEntityType().getName();
        JSONObject now = toRaw(o);
        JSONObject stored = table(entity).get(now.getLong("id"));
        if (stored == null) {
            put(entity, now);
        } else {
            JSONObject base = SYNCED.get(o);
            if (base == null) {
                base = toRaw(new DynamicObject(o.getDataEntityType()));
            }
            JSONObject merged = new JSONObject(true);
            merged.putAll(stored);
            for (Map.Entry<String, Object> e : now.entrySet()) {
                if (!Objects.equals(e.getValue(), base.get(e.getKey()))) {
                    merged.put(e.getKey(), e.getValue());
                }
            }
            put(entity, merged);
        }
        synced(o, now);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        long id = Values.toLong(pk);
        if (!table(entity).containsKey(id)) {
            return false;
        }
        log(entity, id);
        table(entity).remove(id);
        return true;
    }

    /** Starts an undo log for a new transaction; returns its token for endLog. */
    public static synchronized Object beginLog() {
        Map<String, Object[]> log = new LinkedHashMap<>();
        LOGS.push(log);
        return log;
    }

    /** Ends the transaction of that log: on rollback its writes are undone. */
    @SuppressWarnings("unchecked")
    public static synchronized void endLog(Object token, boolean rollback) {
        for (Iterator<Map<String, Object[]>> it = LOGS.iterator(); it.hasNext(); ) {
            if (it.next() == token) {
                it.remove();
            }
        }
        if (rollback) {
            for (Object[] undo : ((Map<String, Object[]>) token).values()) {
                if (undo[2] == null) {
                    table((String) undo[0]).remove((Long) undo[1]);
                } else {
                    table((String) undo[0]).put((Long) undo[1], (JSONObject) undo[2]);
                }
            }
        }
    }

    private static void log(String entity, long id) {
        Map<String, Object[]> log = LOGS.peek();
        if (log != null) {
            log.putIfAbsent(entity + "#" + id, new Object[]{entity, id, table(entity).get(id)});
        }
    }

    private static void put(String entity, JSONObject record) {
        long id = record.getLongValue("id");
        lastId = Math.max(lastId, id);
        log(entity, id);
        table(entity).put(id, record);
    }

    private static LinkedHashMap<Long, JSONObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static DynamicObject synced(DynamicObject o, JSONObject record) {
        SYNCED.put(o, record);
        return o;
    }

    private static void assignIds(DynamicObject o) {
        if (Values.toLong(o.getPkValue()) == 0) {
            o.set("id", nextId());
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** An object of the type from a record in data-file form (unknown fields are an error). */
    public static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> record) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null && !type.isPlain()) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + e.getKey());
            }
            if (p != null && "entry".equals(p.getKind())) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object row : Values.asList(e.getValue())) {
                    rows.add(fromRaw(rowType, castMap(row)));
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object row) {
        return (Map<String, Object>) row;
    }

    /** The data-file form of an object (without reading unread references). */
    public static JSONObject toRaw(DynamicObject o) {
        JSONObject record = new JSONObject(true);
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            String key = p.getName();
            switch (p.getKind()) {
                case "entry":
                    JSONArray rows = new JSONArray();
                    for (DynamicObject row : o.getDynamicObjectCollection(key)) {
                        rows.add(toRaw(row));
                    }
                    record.put(key, rows);
                    break;
                case "mulbasedata":
                    JSONArray ids = new JSONArray();
                    for (DynamicObject row : o.getDynamicObjectCollection(key)) {
                        if (row.getLong("fbasedataid") != 0) {
                            ids.add(row.getLong("fbasedataid"));
                        }
                    }
                    record.put(key, ids);
                    break;
                case "basedata": case "itemclass":
                    long id = o.getLong(key);
                    record.put(key, id == 0 ? null : (Object) id);
                    break;
                default:
                    Object v = o.get(key);
                    record.put(key, v instanceof Date ? Values.formatDate((Date) v) : v);
            }
        }
        return record;
    }
}
