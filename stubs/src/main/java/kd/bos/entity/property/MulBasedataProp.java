// Stand-in for the host platform's MulBasedataProp: rows each referencing a record under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType rowType) {
        super(name, "mulbasedata", rowType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
