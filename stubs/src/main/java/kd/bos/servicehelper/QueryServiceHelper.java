// Stand-in for the host platform's QueryServiceHelper: plain rows (one per header x selected entry row)
// keyed by the select tokens or their aliases.
package kd.bos.servicehelper;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters);
    }

    /** The same rows as query; orderBy is not supported (callers pass null). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters);
        return new DataSet() {
            @Override
            public DynamicObjectCollection rows() {
                return rows;
            }

            @Override
            public void close() {
            }
        };
    }
}
