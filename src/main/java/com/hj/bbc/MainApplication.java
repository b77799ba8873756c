/*
 * The Application subclass configures the download library in a static block, before any instance
 * exists. It allows notifications and at most three downloads running at once. In onCreate it
 * starts JPush and registers the saved user name, or "Guest", as the push alias, with a test tag
 * added only in debug mode.
 */
package com.hj.bbc;

import android.app.Application;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.hj.bbc.login.PrefUtil;
import com.sellatec.download.HJDownloadManage;

import java.util.LinkedHashSet;

public class MainApplication extends Application{

    static {
        HJDownloadManage.setNotifyEnable(true);
        HJDownloadManage.setMaxConcurrentDownloadAllowed(3);
    }

    private final String TEST_TAG = "测试";
    /**
     * Starts as false, so JPush debug mode, the toast and the test tag only apply when this is set
     * to true.
     */
    private Boolean isDebug = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LinkedHashSet<String> tagSet = new LinkedHashSet<String>();
        if(isDebug) {
            JPushInterface.setDebugMode(true);
            Toast.makeText(this, "debug mode", Toast.LENGTH_SHORT).show();
            tagSet.add(TEST_TAG);
        }
        JPushInterface.init(this);

        //设置推送身份类型
        String userName = PrefUtil.getUserName(getApplicationContext());
        if(TextUtils.isEmpty(userName)) {
            userName = "Guest";
        }
        System.out.println("AliasName = " + userName);
        // tagSet is empty unless debug mode added the test tag.
        JPushInterface.setAliasAndTags(getApplicationContext(),userName,tagSet);
    }


}
