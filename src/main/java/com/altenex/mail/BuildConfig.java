package com.altenex.mail;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 242;
    public static final String VERSION_NAME = "2.3.12";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";
    public static final String ALIPAY_AUTH_SCHEME = "dggmailalipay";
    public static final String APPLICATION_ID = "com.altenex.mail";
    public static final String BUILD_TYPE = "release";
    public static final String API_BASE_URL = System.getProperty("dgg.api.base.url", "https://mail-app.example/mobile-api");
    public static final String DOUYIN_CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY";
    public static final boolean DOUYIN_TRIAL_MODE = false;
    public static final String UPDATE_MANIFEST_URL = System.getProperty("dgg.update.manifest.url", "https://mail-app.example/app-update.json");
}
