// Stand-in for the Umeng feedback SDK: no feedback page and no network. Opening it hands the
// listener its submit call at once; the contact map the listener sets is kept for reading.
package com.umeng.fb;

import android.app.Activity;

import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {
    private static FeedBackListener listener;
    private static Map<String, String> contactMap;

    public static void setGoBackButtonVisible() {
    }

    public static void setFeedBackListener(FeedBackListener l) {
        listener = l;
    }

    public static void openUmengFeedbackSDK(Activity activity) {
        if (listener != null) {
            listener.onSubmitFB(activity);
        }
    }

    public static void setContactMap(Map<String, String> map) {
        contactMap = map;
    }

    public static Map<String, String> getContactMap() {
        return contactMap;
    }
}
