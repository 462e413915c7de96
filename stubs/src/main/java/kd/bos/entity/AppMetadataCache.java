// Stand-in for the host platform's AppMetadataCache: application info by app number.
package kd.bos.entity;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
