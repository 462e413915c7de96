// Stand-in for the host platform's DynamicCollectionProperty: a property holding rows of a row type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType) {
        super(name, kind);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
