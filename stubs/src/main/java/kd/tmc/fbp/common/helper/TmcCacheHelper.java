// Stand-in for the treasury framework's TmcCacheHelper: the shared cache, kept as `bos_cacheentry`
// records {key, value, expiretime} in the store so entries outlive one runner command.
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TmcCacheHelper {

    private static final DistributeSessionlessCache CACHE = new DistributeSessionlessCache() {

        @Override
        public Object get(String key) {
            DynamicObject entry = find(key);
            if (entry == null || entry.getDate("expiretime").before(new Date())) {
                return null;
            }
            return entry.getString("value");
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            DynamicObject entry = find(key);
            if (entry == null) {
                entry = BusinessDataServiceHelper.newDynamicObject("bos_cacheentry");
                entry.set("id", DB.genGlobalLongId());
                entry.set("key", key);
            }
            entry.set("value", value);
            entry.set("expiretime", new Date(System.currentTimeMillis() + timeoutSeconds * 1000L));
            SaveServiceHelper.save(new DynamicObject[] { entry });
        }

        private DynamicObject find(String key) {
            DynamicObject[] entries = BusinessDataServiceHelper.load("bos_cacheentry", "key,value,expiretime",
                    new QFilter[] { new QFilter("key", "=", key) });
            return entries.length == 0 ? null : entries[0];
        }
    };

    private TmcCacheHelper() {
    }

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CACHE;
    }
}
