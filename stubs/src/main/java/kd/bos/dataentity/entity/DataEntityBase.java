// Stand-in for the host platform's DataEntityBase: base of all data entities, exposes the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
