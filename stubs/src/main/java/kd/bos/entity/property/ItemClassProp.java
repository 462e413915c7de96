// Stand-in for the host platform's ItemClassProp: a reference whose entity is named by the value of
// another field of the same object (the type field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, "itemclass", null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
