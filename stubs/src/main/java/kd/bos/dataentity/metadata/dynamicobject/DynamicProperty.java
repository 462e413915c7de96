// Stand-in for the host platform's DynamicProperty: one field of a type. The kind is the field type of
// the metadata files (text, integer, long, decimal, date, datetime, boolean, basedata, itemclass,
// mulbasedata, entry), "id" for the primary key, or "object" for an untyped query column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private LocaleString displayName;
    private Object defaultValue;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The value new objects start with, from the metadata's "defaults" (null: the type's default). */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Class<?> getPropertyType() {
        switch (kind) {
            case "id": return long.class;
            case "text": return String.class;
            case "integer": return Integer.class;
            case "long": return Long.class;
            case "decimal": return BigDecimal.class;
            case "date": case "datetime": return Date.class;
            case "boolean": return Boolean.class;
            case "basedata": case "itemclass": return DynamicObject.class;
            case "entry": case "mulbasedata": return DynamicObjectCollection.class;
            default: return Object.class;
        }
    }

    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
