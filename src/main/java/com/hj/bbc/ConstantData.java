/*
 * Process-wide static values shared by the app's classes. MainActivity fills the screen size, the
 * scale factors, SOURCE and the background map at startup. DownloadNotifyRecevier and MainActivity
 * both use DOWNLOAD_AUTHORITY to get the download manager, and CheckUpdate requests CHECK_URL.
 */
package com.hj.bbc;

import android.graphics.Bitmap;
import android.os.Environment;

import com.hj.bbc.ui.BookView;

import java.util.Map;

/**
 * demo常量类，用来管理常量数据。
 */
public class ConstantData {


    public static final String APPTYPE = "999";

    /** demo包名 **/
    public static final String DOWNLOAD_AUTHORITY = "com.hj.bbc";

    /** 下载目录 **/
    public static String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/HJApp/";
    /**
     * MainActivity.deleteOldResource appends this to DOWNLOAD_DIR, which already ends in
     * "/HJApp/", so the folder removed is HJApp/bbc under external storage.
     */
    public static String OLD_RESOURCE_PATH_NAME = "bbc";

    public static int width;
    public static int height;
    /**
     * Set to screen width / 320 by MainActivity, so a 720-pixel-wide screen gives 2.25. HRATE does
     * the same with 480, so a 1280-pixel-high screen gives about 2.67.
     */
    public static float WRATE;
    public static float HRATE;

    public static int bookClickId;

    public static BookView bookClickView;

    public static String bookResourcePath;

    public static Bitmap[] bitmapBg;
    public static Bitmap[] bitmapBgGray;

    public static int audioNum = 0;
    public static String password = "@PASSWORD_PLACEHOLDER";
    public static boolean ifLog = false;

    public static int FIRSTMP3 = 0;

    public static boolean hasLogin = false;

    public final static String ISBIND_URL = "http://bind.vendor.example/outapp/handle/mobile.ashx";

    //核实帐号密码是否正确URL
    public final static String VERIFY_ACCOUNT_URL = "http://account.vendor.example/signup/api/login.aspx";

    public static int position;

    //背景drawable map
    public static Map<Integer, Integer> bookBgDrawableMap;

    public static String APP_REGISTER_SOURCE = "a_bbc_";
    /**
     * Replaced at startup with the value MainActivity reads from the application manifest
     * metadata.
     */
    public static String SOURCE = "";
    public static String APP_UPDATE_NAME = "a_en_bbc";
    public static String CHECK_URL = "http://api.vendor.example/app/api/mobile_Update.ashx?action=update&appname="
            +APP_UPDATE_NAME;
    /**
     * Concatenated once, when the class is initialized, while SOURCE is still empty, so later
     * assignments to SOURCE do not change this string.
     */
    public static String REGISTER_URL = "http://account.vendor.example/signup/mobile/register.aspx?source="+SOURCE;
    public static String BIND_URL = "http://bind.vendor.example/outapp/binds/bind/mobile.aspx";
    public static final String STATISTIC_URL="http://api.vendor.example/app/api/client_Utility.ashx?";
}
