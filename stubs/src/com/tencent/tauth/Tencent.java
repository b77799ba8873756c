// Stand-in for the Tencent (QQ) sign-in SDK: no network and no QQ screen. login finishes at once
// (posted on the main looper) with an identity made from the app id; it opens no screen of its
// own, so onActivityResult takes no result and answers false, as the SDK does for other screens' results.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", "qq-openid-" + appId);
            response.put("access_token", "qq-token-" + appId + "-" + scope);
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setAvatar(Activity activity, Bundle params) {
    }
}
