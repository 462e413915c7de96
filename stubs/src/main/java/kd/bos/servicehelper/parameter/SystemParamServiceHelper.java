// Stand-in for the host platform's SystemParamServiceHelper: app parameters by org from `bos_appparam` records.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AppParams;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** Org id (as text) to that org's parameters of the app and view type, one entry per org. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), AppParams.load(param.getAppId(), param.getViewType(), orgId));
        }
        return result;
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return AppParams.load(appId, viewType, orgId).get(key);
    }
}
