/*
 * Keeps app settings in mutable static fields, each paired with a key string, and syncs them with
 * the default SharedPreferences. loadPreference reads every stored value over the in-memory
 * default and then writes the whole set back. After that call, every key exists in storage.
 * savePreference writes the current field values. getVersionCode reads the installed package's
 * versionCode.
 */
package com.hj.bbc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class UserPreference {
    
    //app first open
    public static String KEY_APP_FIRST_OPEN="KEY_APP_FIRST_OPEN";
    /**
     * Starts as true; once loadPreference has run, this holds whatever value was stored.
     */
    public static boolean VALUE_APP_FIRST_OPEN=true;
    
    public static String KEY_BOOKS_NAME="KEY_BOOKS_NAME";
    public static String VALUE_BOOKS_NAME="";
    
   
    
    public static String KEY_BOOK_PAGE_TYPE="KEY_BOOK_PAGE_TYPE";
    public static int VALUE_BOOK_PAGE_TYPE=1;
    
    //settings
    public static String KEY_SETTING_TEXTSIZE="KEY_SETTING_TEXTSIZE";
    public static int VALUE_SETTING_TEXTSIZE=18;
    
    public static String KEY_SETTING_SPACING="KEY_SETTING_SPACING";
    public static int VALUE_SETTING_SPACING=7;
    
    public static String KEY_SETTING_PLAY_MODE="KEY_SETTING_PLAY_MODE";
    public static int VALUE_SETTING_PLAY_MODE=0;
    

    //默认 SharedPreferences 读写
    private static void loadUserPreference(Context context){
        SharedPreferences share=PreferenceManager.getDefaultSharedPreferences(context);
        // Each getter passes the field's current value as the fallback, so a missing key keeps the
        // initial value: on a fresh install the text size stays 18 and the page type stays 1.
        VALUE_APP_FIRST_OPEN=share.getBoolean(KEY_APP_FIRST_OPEN, VALUE_APP_FIRST_OPEN);
        VALUE_BOOKS_NAME=share.getString(KEY_BOOKS_NAME, VALUE_BOOKS_NAME);
        VALUE_BOOK_PAGE_TYPE=share.getInt(KEY_BOOK_PAGE_TYPE, VALUE_BOOK_PAGE_TYPE);
        VALUE_SETTING_TEXTSIZE=share.getInt(KEY_SETTING_TEXTSIZE, VALUE_SETTING_TEXTSIZE);
        VALUE_SETTING_SPACING=share.getInt(KEY_SETTING_SPACING, VALUE_SETTING_SPACING);
        VALUE_SETTING_PLAY_MODE=share.getInt(KEY_SETTING_PLAY_MODE, VALUE_SETTING_PLAY_MODE);
    }
    private static void saveUserPreference(Context context){
        SharedPreferences share=PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit=share.edit();
        
        edit.putBoolean(KEY_APP_FIRST_OPEN, VALUE_APP_FIRST_OPEN);
        edit.putString(KEY_BOOKS_NAME, VALUE_BOOKS_NAME);

        edit.putInt(KEY_BOOK_PAGE_TYPE, VALUE_BOOK_PAGE_TYPE);
        edit.putInt(KEY_SETTING_TEXTSIZE, VALUE_SETTING_TEXTSIZE);
        edit.putInt(KEY_SETTING_SPACING, VALUE_SETTING_SPACING);
        edit.putInt(KEY_SETTING_PLAY_MODE, VALUE_SETTING_PLAY_MODE);
        // commit writes synchronously, so the values are on disk when this method returns.
        edit.commit();
    }
    public static void loadPreference(Context context){
        loadUserPreference(context);
        // Writing back straight after reading stores the default for any key that was not yet
        // present.
        saveUserPreference(context);
    }
    public static void savePreference(Context context){
        saveUserPreference(context);
    }
    
    public static int getVersionCode(Context context){    
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for no extra package data; only versionCode is read from the result.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionCode;
    }
}
