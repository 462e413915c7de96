// Stand-in for the host platform's EntryProp: an entry (rows with their own fields and ids).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, DynamicObjectType rowType) {
        super(name, "entry", rowType);
    }
}
