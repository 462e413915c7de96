// Stand-in for the host platform's application-parameter store: `bos_appparam` records
// {app, viewtype, org, key, value}; org 0 rows hold the values for all orgs, org rows override them.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppParams {

    private AppParams() {
    }

    /** Parameters of the app for the org; view type null matches every view. "true"/"false" become Boolean. */
    public static Map<String, Object> load(String app, String viewType, Long orgId) {
        QFilter filter = new QFilter("app", "=", app);
        if (viewType != null) {
            filter.and("viewtype", "=", viewType);
        }
        Map<String, Object> orgValues = new HashMap<>();
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org,key,value", new QFilter[] { filter })) {
            long org = row.getLong("org");
            if (org == 0L || orgId != null && org == orgId) {
                String text = row.getString("value");
                Object value = "true".equals(text) || "false".equals(text) ? (Object) Boolean.valueOf(text) : text;
                (org == 0L ? values : orgValues).put(row.getString("key"), value);
            }
        }
        values.putAll(orgValues);
        return values;
    }
}
