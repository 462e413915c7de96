// Stand-in for the host platform's AppParam: which application parameters to read (app id and view type;
// the org and account-book arguments are not used by the stand-in).
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final String viewType;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }
}
