/*
 * Stand-in for the host platform (kd.bos): what a dispatched job runs (its application).
 */
package kd.bos.schedule.api;

public class JobInfo {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
