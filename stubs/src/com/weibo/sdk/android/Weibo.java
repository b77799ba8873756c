// Stand-in for the Sina Weibo sign-in SDK's entry: keeps the app key SsoHandler signs in with.
package com.weibo.sdk.android;

public class Weibo {
    private final String appKey;

    private Weibo(String appKey) {
        this.appKey = appKey;
    }

    public static Weibo getInstance(String appKey, String redirectUrl) {
        return new Weibo(appKey);
    }

    public String getAppKey() {
        return appKey;
    }
}
