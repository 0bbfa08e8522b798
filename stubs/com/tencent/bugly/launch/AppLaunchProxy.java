/* Stand-in for Tencent Bugly's com.tencent.bugly.launch.AppLaunchProxy: hands out the one AppLaunch. */
package com.tencent.bugly.launch;

public class AppLaunchProxy {
    private static final AppLaunch sAppLaunch = new AppLaunch();

    public static AppLaunch getAppLaunch() {
        return sAppLaunch;
    }
}
