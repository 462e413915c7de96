// Stand-in for the host platform's MainEntityType: the type of an entity, read from its metadata file
// (table alias, fields, entries, operations).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private final String alias;
    private final JSONObject operations;

    public MainEntityType(String name, String alias, JSONObject operations) {
        super(name);
        this.alias = alias;
        this.operations = operations;
    }

    /** The table name. */
    public String getAlias() {
        return alias;
    }

    /** The "operations" node of the metadata: key -> {type, validators, plugins}. */
    public JSONObject getOperations() {
        return operations;
    }

    /** Every field of the header and of its entries, by key (entries themselves and row ids left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicProperty rp : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(rp.getKind())) {
                        fields.putIfAbsent(rp.getName(), rp);
                    }
                }
            } else {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
