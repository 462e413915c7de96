// Stand-in for the treasury framework's TmcParameterHelper: app parameters from `bos_appparam` records.
package kd.tmc.fbp.common.helper;

import host.AppParams;

public final class TmcParameterHelper {

    private TmcParameterHelper() {
    }

    /** The parameter of the app for the org (any view type); null when unset. */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        return AppParams.load(appId, null, orgId).get(key);
    }
}
