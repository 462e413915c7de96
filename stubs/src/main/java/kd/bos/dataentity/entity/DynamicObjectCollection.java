// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry, of a multi base data
// field or of a query result, typed by their row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends a blank row of the row type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
