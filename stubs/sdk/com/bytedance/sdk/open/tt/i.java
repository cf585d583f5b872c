// Stand-in for the Douyin OpenSDK's tt.i: the registry of Douyin-family host apps that
// OpenCheckHelper.createHelpers picks from (field a; i.a(name) finds one by name). Here it holds
// one app, the stand-in Douyin app: package com.ss.android.ugc.aweme, signed with a certificate
// whose bytes are the UTF-8 text "douyin-standin", offering authorization (host type 1) through
// OpenCheckHelper's default authorize activity.
package com.bytedance.sdk.open.tt;

import com.bytedance.sdk.open.aweme.utils.SignatureUtils;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class i {
    private static final i registry = new i();

    public final List<g> a = new ArrayList<>();

    private i() {
        a.add(new g(1, "douyin", 0, "com.ss.android.ugc.aweme",
                SignatureUtils.md5("douyin-standin".getBytes(StandardCharsets.UTF_8)))
                .put(1, new g.a(1, "", 1)));
    }

    public static i d() {
        return registry;
    }

    public static g a(String name) {
        for (g app : registry.a) {
            if (app.c.equals(name)) return app;
        }
        return null;
    }
}
