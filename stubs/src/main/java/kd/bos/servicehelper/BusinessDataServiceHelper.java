// Stand-in for the host platform's BusinessDataServiceHelper: loads full records (entries, multi base
// data rows, references read on access) from the store. Select lists are not needed: whole objects are
// always loaded.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Query.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The records with those pks, in the given order; missing ones are skipped. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.find(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return Store.find(entityName, pk);
    }

    /** The first match, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
