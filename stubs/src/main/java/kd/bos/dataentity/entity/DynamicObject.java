// Stand-in for the host platform's DynamicObject: a record of an entity, an entry or multi base data
// row, or a plain query row. Values are coerced to the property type on set; references set as ids
// (or loaded from the store) are read from the store on first access.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

/**
 * Keeps a record's values in a map keyed by property name, starting each from its coerced default
 * ("" for text without one) and coercing every set by the property's kind. A base data or item
 * class value set as a non-zero id is held as an unread Ref, and the first get loads it from host
 * Store, caching it only when found. getString and getLong go through peek, so they give an unread
 * reference's id without a store read. get also resolves a "_id" suffix on a base data property
 * and dotted paths through references. Types without a primary key accept any key.
 */
public class DynamicObject extends DataEntityBase {

    /** A reference not yet read from the store. */
    private static final class Ref {
        final long id;

        Ref(long id) {
            this.id = id;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), p.getDefaultValue() != null ? coerce(p, p.getDefaultValue())
                    : "text".equals(p.getKind()) ? "" : coerce(p, null));
        }
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return values.get(pk != null ? pk.getName() : "id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** The value of a property, of a literal key of a plain row, or of a dotted path through references. */
    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return read(p);
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            return getLong(key.substring(0, key.length() - 3));
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (type.isPlain()) {
            return null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
    }

    private Object read(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (!(v instanceof Ref)) {
            return v;
        }
        String entity = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName())
                : ((BasedataProp) p).getBaseEntityId();
        DynamicObject record = entity == null || entity.isEmpty() ? null : Store.find(entity, ((Ref) v).id);
        if (record != null) {
            values.put(p.getName(), record);
        }
        return record;
    }

    /** Like get, but an unread reference gives its id without reading the store. */
    private Object peek(String key) {
        Object v = values.get(key);
        return v instanceof Ref && type.getProperty(key) != null ? (Object) ((Ref) v).id : get(key);
    }

    public String getString(String key) {
        Object v = peek(key);
        return v == null ? null : Values.text(v);
    }

    public long getLong(String key) {
        return Values.toLong(peek(key));
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toDecimal(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBool(get(key));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p == null && !type.isPlain()) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
        }
        values.put(key, p == null ? value : coerce(p, value));
    }

    private Object coerce(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "id": case "long": return Values.toLong(v);
            case "integer": return (int) Values.toLong(v);
            case "decimal": return v == null ? BigDecimal.ZERO : Values.toDecimal(v);
            case "boolean": return Values.toBool(v);
            case "date": case "datetime": return Values.toDate(v);
            case "text": return v == null ? null : Values.text(v);
            case "basedata": case "itemclass":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                long id = Values.toLong(v);
                return id == 0 ? null : new Ref(id);
            case "entry": case "mulbasedata": return rows((DynamicCollectionProperty) p, v);
            default: return v;
        }
    }

    /** Entry rows are adopted as given; multi base data rows are built from records, ids or rows. */
    private DynamicObjectCollection rows(DynamicCollectionProperty p, Object v) {
        DynamicObjectType rowType = p.getDynamicCollectionItemPropertyType();
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() == rowType) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object item : Values.asList(v)) {
            if ("entry".equals(p.getKind())) {
                rows.add((DynamicObject) item);
            } else if (item instanceof DynamicObject && ((DynamicObject) item).type.getProperty("fbasedataid") != null) {
                DynamicObject row = rows.addNew();
                row.values.put("id", ((DynamicObject) item).values.get("id"));
                row.values.put("fbasedataid", ((DynamicObject) item).values.get("fbasedataid"));
            } else {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }
}
