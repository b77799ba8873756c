// Stand-in for the UMS (razor) analytics agent: no network; every call does nothing.
package com.wbtech.ums;

import android.content.Context;

public class UmsAgent {
    public static void setBaseURL(String url) {
    }

    public static void update(Context context) {
    }

    public static void onError(Context context) {
    }

    public static void setDefaultReportPolicy(Context context, int policy) {
    }

    public static void postClientData(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
