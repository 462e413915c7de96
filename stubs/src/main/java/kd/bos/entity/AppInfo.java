// Stand-in for the host platform's AppInfo: an application; its id is the app number (e.g. "psd").
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
