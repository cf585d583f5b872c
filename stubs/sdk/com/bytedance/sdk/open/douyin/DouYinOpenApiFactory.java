// Stand-in for the Douyin OpenSDK's DouYinOpenApiFactory: init keeps the app's client key, and
// create gives the DouYinOpenApi of an activity (null before a successful init).
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public final class DouYinOpenApiFactory {
    private static DouYinOpenConfig config;

    private DouYinOpenApiFactory() {
    }

    public static boolean init(DouYinOpenConfig value) {
        if (value == null || value.clientKey == null || value.clientKey.trim().isEmpty()) return false;
        config = value;
        return true;
    }

    public static DouYinOpenApi create(Activity activity) {
        if (config == null || activity == null) return null;
        return new DouYinOpenApiStandIn(activity);
    }
}
