// Stand-in for the host platform's SaveServiceHelper: writes objects straight to the store (no
// validation, no plug-ins).
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or replaces each record with its entries as they are now (new pks and rows get ids). */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save(o);
        }
        return dataEntities;
    }

    /** Writes only the fields and collections each object changed since it was loaded (or created). */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.update(o);
        }
    }
}
