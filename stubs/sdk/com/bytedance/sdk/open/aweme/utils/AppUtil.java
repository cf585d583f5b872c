// Stand-in for the Douyin OpenSDK's AppUtil: whether a Douyin-family app is installed (its
// package is on the device's PackageManager), and whether it offers an API, i.e. whether the
// installed package holds the exported activity that serves that API. API versions are not
// modelled: an app that has the activity serves every version.
package com.bytedance.sdk.open.aweme.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class AppUtil {
    private AppUtil() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppSupportAPI(Context context, String packageName, String activityClass, int version) {
        if (!isAppInstalled(context, packageName) || activityClass == null || activityClass.isEmpty()) return false;
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(packageName, activityClass), 0);
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
