// Stand-in for the Douyin OpenSDK's tt.g: the description of one Douyin-family host app, as
// OpenCheckHelper reads it: a (1 = usable), c (app name), d (order in AUTO), e (package name),
// f (MD5 of its signing certificate), and per host type (1 = authorization, ...) an entry g.a
// (a: 1 = offered, e: the activity serving it, blank = OpenCheckHelper's default, f: lowest
// API version).
package com.bytedance.sdk.open.tt;

import java.util.HashMap;
import java.util.Map;

public class g {
    public int a;
    public String c;
    public int d;
    public String e;
    public String f;
    private final Map<Integer, a> apis = new HashMap<>();

    public g(int a, String c, int d, String e, String f) {
        this.a = a;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public a a(int hostType) {
        return apis.get(hostType);
    }

    g put(int hostType, a api) {
        apis.put(hostType, api);
        return this;
    }

    public static class a {
        public int a;
        public String e;
        public int f;

        public a(int a, String e, int f) {
            this.a = a;
            this.e = e;
            this.f = f;
        }
    }
}
