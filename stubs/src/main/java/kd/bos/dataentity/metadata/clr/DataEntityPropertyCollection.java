// Stand-in for the host platform's DataEntityPropertyCollection: the properties of a type, by key.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    /** The property with that key, or null. */
    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
