/*
 * Picks which companion apps to target and checks whether each one can serve a given request kind.
 * createHelpers turns an invoke strategy into a list of helpers, one per non-null entry from the
 * registry `i`. Each helper then answers isSupported and isApiSupported for a host type (1 to 5),
 * which join flags on `config`, installed-activity version checks through AppUtil and, for type 1,
 * a signature check. getTargetActivity picks the activity name those checks use.
 * hasExportedActivity can store a found share activity, which later share lookups then return.
 */
package com.bytedance.sdk.open.tt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.CommonConstants;
import com.bytedance.sdk.open.aweme.utils.AppUtil;
import com.bytedance.sdk.open.aweme.utils.LogUtils;
import com.bytedance.sdk.open.aweme.utils.SignatureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OpenCheckHelper {
    //抖音领域api
    public static String authorizeActivity = ".openauthorize.AwemeAuthorizedActivity";
    public static String systemShareActivity = ".share.SystemShareActivity";
    public static String contactsShareActivity = ".openshare.ShareToContactsActivity";
    public static String commonAbilityActivity = ".openability.CommonAbilityActivity";

    public static String cameraActivity = ".opensdk.OpenCameraActivity"; //OpenCameraActivity

    /**
     * Tried in order by hasExportedActivity, so the first exported one wins.
     */
    private static final String[] shareActivityCandidates = new String[]{
            "com.ss.android.ugc.aweme.share.SystemShareActivity",
            "com.ss.android.ugc.aweme.opensdk.share.SystemShareActivity"
    };

    private final g config;
    private final Context context;

    /**
     * Stays null until hasExportedActivity finds an exported candidate; from then on
     * getTargetActivity returns it for host type 2.
     */
    private String exportedActivity = null;

    public OpenCheckHelper(Context context, g config) {
        this.config = config;
        this.context = context;
    }

    /**
     * A null context gives an empty list and a null strategy counts as AUTO. AUTO copies registry
     * list `a` and sorts it in ascending order of field `d`, so d=1 comes before d=3. Every other
     * strategy adds fixed lookups in the order written, and any lookup that returns null is
     * skipped in the loop below, so the result can be shorter than the strategy names.
     */
    public static ArrayList<OpenCheckHelper> createHelpers(Context context, CommonConstants.InvokeStrategy invokeStrategy) {
        if (context == null) {
            return new ArrayList<OpenCheckHelper>();
        }

        if (invokeStrategy == null) {
            invokeStrategy = CommonConstants.InvokeStrategy.AUTO;
        }

        i registry = i.d();
        ArrayList<g> appsToInvoke = new ArrayList<g>();
        switch (invokeStrategy) {
            case AUTO:
                //自动选择
                ArrayList<g> allList = new ArrayList<g>(registry.a);
                Collections.sort(allList, new Comparator<g>() {
                    @Override
                    public int compare(g o1, g o2) {
                        return o1.d - o2.d;
                    }
                });
                appsToInvoke.addAll(allList);
                break;
            case DOUYIN_ONLY:
                //抖音
                g douyin = i.a("douyin");
                appsToInvoke.add(douyin);
                break;
            case LITE_ONLY:
                g douyinLite = i.a("douyinLite");
                appsToInvoke.add(douyinLite);
                break;
            case HOTSOON_ONLY:
                g douyinHotSoon = i.a("dyhts");
                appsToInvoke.add(douyinHotSoon);
                break;
            case DOUYIN_AND_LITE:
                g douyinWithLite = i.a("douyin");
                appsToInvoke.add(douyinWithLite);
                g lite = i.a("douyinLite");
                appsToInvoke.add(lite);
                break;
            case DOUYIN_AND_HOTSOON:
                g douyinWithHotsoon = i.a("douyin");
                appsToInvoke.add(douyinWithHotsoon);
                g hotsoon = i.a("dyhts");
                appsToInvoke.add(hotsoon);
                break;
            case LITE_AND_HOTSOON:
                g liteWithHotsoon = i.a("douyinLite");
                appsToInvoke.add(liteWithHotsoon);
                g hotsoonWithLite = i.a("dyhts");
                appsToInvoke.add(hotsoonWithLite);
                break;
            case SEARCH_ONLY:
                //抖音搜索版
                g search = i.a("douyinSearch");
                appsToInvoke.add(search);
                break;
            case SELECT_ONLY:
                //抖音精选版
                g selectapp = i.a("douyinSelect");
                appsToInvoke.add(selectapp);
                break;
            case MAYA_ONLY:
                g mayaapp = i.a("douyinMaya");
                appsToInvoke.add(mayaapp);
                break;
            default:
                break;
        }

        ArrayList<OpenCheckHelper> helpers = new ArrayList<OpenCheckHelper>();
        for (g config : appsToInvoke) {
            if (config == null) {
                continue;
            }
            OpenCheckHelper checkHelper = new OpenCheckHelper(context, config);
            helpers.add(checkHelper);
        }
        return helpers;

    }

    /**
     * Returns config.f when it is non-empty, otherwise the built-in default string; checkSignature
     * compares the installed package against this value.
     */
    private String getSignature() {
        String signature = "aea615ab910015038f73c47e45d21466";
        if (config != null && !TextUtils.isEmpty(config.f)) {
            signature = config.f;
            LogUtils.debugIn("OpenCheckHelper", "use config signature=" + signature);
        }

        return signature;
    }

    /**
     * Builds the full activity name under the fixed package for host types 1 to 5; any other type
     * gives an empty string. getTargetActivity uses this only when the config gives no activity
     * name.
     */
    public static String getActivityClass(int hostType) {
        String activity = "";
        switch (hostType) {
            case 1:
                //授权
                activity = "com.ss.android.ugc.aweme" + authorizeActivity;
                break;
            case 2:
                //分享
                activity = "com.ss.android.ugc.aweme" + systemShareActivity;
                break;
            case 3:
                //联系人分享
                activity = "com.ss.android.ugc.aweme" + contactsShareActivity;
                break;
            case 5:
                //通用能力
                activity = "com.ss.android.ugc.aweme" + commonAbilityActivity;
                break;
            case 4:
                activity = "com.ss.android.ugc.aweme" + cameraActivity;
                break;
            default:
                break;
        }
        return activity;
    }

    /**
     * Returns false before any lookup if the configured package is not installed. The lookup
     * itself always targets the lite package named below, whatever package the config names. An
     * activity counts only if it resolves and is exported.
     */
    private boolean hasExportedActivity() {
        // 在 com.ss.android.ugc.aweme.lite 中查找已导出的 SystemShareActivity，找到后记下类名

        if (!isAppInstalled()) {
            return false;
        }

        for (String cls : shareActivityCandidates) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.ss.android.ugc.aweme.lite", cls));
            ActivityInfo activityInfo = intent.resolveActivityInfo(context.getPackageManager(),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (activityInfo != null && activityInfo.exported) {
                exportedActivity = cls;
                return true;
            }
        }

        return false;
    }

    private boolean checkSignature() {
        return SignatureUtils.validateSign(context, getPackageName(), getSignature());
    }


    public String getPackageName() {
        return config.e;
    }

    /**
     * Both the app-level flag config.a and the per-type entry's flag `a` must equal 1. A missing
     * per-type entry means unsupported.
     */
    public boolean isSupported(int hostType) {
        if (config.a != 1) {
            return false;
        }

        g.a apiConfig = config.a(hostType);
        if (apiConfig != null && apiConfig.a == 1) {
            return true;
        }
        return false;
    }

    /**
     * Because isSupported passed, apiConfig is non-null below.
     */
    public boolean isApiSupported(int hostType, int version) {
        if (!isSupported(hostType)) {
            return false;
        }

        g.a apiConfig = config.a(hostType);
        // The caller's version is raised to the config minimum: version 3 with apiConfig.f 5
        // checks against 5.
        int expectVersion = Math.max(version, apiConfig.f);
        switch (hostType) {
            case 1:
                if (!AppUtil.isAppSupportAPI(context, getPackageName(), getTargetActivity(hostType), expectVersion)) {
                    return false;
                }

                if (!checkSignature()) {
                    return false;
                }

                return true;
            case 2:
                // 版本 10003/10007/10008 需额外校验分享页面
                if (version == 10003 || version == 10007 || version == 10008) {
                    // Checked against the config minimum only, not the caller's version. It runs
                    // before hasExportedActivity, so on a first call it uses the configured or
                    // default share activity.
                    boolean isSystemShareActivitySupport = AppUtil.isAppSupportAPI(context, getPackageName(), getTargetActivity(hostType),
                            apiConfig.f);
                    // For the lite app at 10003, a config minimum of 1 skips the activity check
                    // above and relies only on the exported-activity probe.
                    if (version == 10003 && TextUtils.equals(getAppName(), "douyinLite")) {
                        if (config.a(hostType).f == 1) {
                            return hasExportedActivity();
                        } else {
                            return hasExportedActivity() && isSystemShareActivitySupport;
                        }
                    }
                    // The authorize page must support the share version minus 10000, so 10007
                    // requires authorize version 7.
                    boolean isAuthorizeActivitySupport = AppUtil.isAppSupportAPI(context, getPackageName(), getTargetActivity(1), version - 10000);
                    return isAuthorizeActivitySupport && isSystemShareActivitySupport;
                }
            // Share requests whose version is not one of the three listed fall through to this
            // generic activity check with expectVersion.
            case 3:
            case 4:
            case 5:
                if (!AppUtil.isAppSupportAPI(context, getPackageName(), getTargetActivity(hostType), expectVersion)) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    public String getAppName() {
        return config.c;
    }

    /**
     * Order of choice: the stored exported activity (share only), then the per-type entry's
     * non-empty name `e`, then the built-in name.
     */
    public String getTargetActivity(int hostType) {
        if (hostType == 2 && !TextUtils.isEmpty(exportedActivity)) {
            return exportedActivity;
        }

        g.a apiConfig = config.a(hostType);
        if (apiConfig != null && !TextUtils.isEmpty(apiConfig.e)) {
            return apiConfig.e;
        }

        return getActivityClass(hostType);
    }

    /**
     * Uses the same package field that getPackageName returns.
     */
    public boolean isAppInstalled() {
        return AppUtil.isAppInstalled(context, config.e);
    }

}
