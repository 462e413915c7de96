// Stand-in for the host platform's DynamicObjectType: the properties of an entity, entry row or query
// row. A type without a primary key is "plain" (query rows): its objects accept any key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The property with that key, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property; one of kind "id" becomes the primary key. */
    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
        if ("id".equals(property.getKind())) {
            primaryKey = property;
        }
    }

    public boolean isPlain() {
        return primaryKey == null;
    }
}
