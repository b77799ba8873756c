// Stand-in for the Sina Weibo single-sign-on handler: no network and no Weibo screen. authorize
// finishes at once (posted on the main looper) with an identity made from the app key;
// authorizeCallBack has no result of its own to take.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
    private final Weibo weibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        this.weibo = weibo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("uid", "wb-uid-" + weibo.getAppKey());
        values.putString("access_token", "wb-token-" + weibo.getAppKey());
        values.putString("expires_in", "157679999");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
