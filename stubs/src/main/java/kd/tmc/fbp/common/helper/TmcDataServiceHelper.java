// Stand-in for the treasury framework's TmcDataServiceHelper: loading, existence checks, cloning and
// saving on top of the host's data helpers.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Passes loads, existence checks, cloning and saving straight to the host's data helpers.
 * loadFromCache and the loadSingle and loadSingleFromCache overloads that take a primary key and
 * selectFields ignore selectFields and return whole records, unlike the framework helper, which
 * loads only the listed fields.
 */
public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /** Matches of all filters (an empty array matches every record). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /** Matches keyed by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Query.load(entityName, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.find(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.load(entityName, filters).isEmpty();
    }

    /** A deep copy with the same header pk; entry rows get new ids, so saving it inserts new rows. */
    public static DynamicObject clone(DynamicObject dataEntity) {
        DynamicObject copy = Store.fromRaw(dataEntity.getDynamicObjectType(), Store.toRaw(dataEntity));
        for (DynamicProperty p : copy.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : copy.getDynamicObjectCollection(p.getName())) {
                    row.set("id", Store.nextId());
                }
            }
        }
        return copy;
    }

    /** Multi base data rows referencing the records, for owner.set(multiProp, rows). */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject owner, String multiProp, DynamicObject[] records) {
        MulBasedataProp prop = (MulBasedataProp) owner.getDynamicObjectType().getProperty(multiProp);
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType());
        for (DynamicObject record : records) {
            rows.addNew().set("fbasedataid", record);
        }
        return rows;
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
