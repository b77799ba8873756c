/*
 * Stores and reads a single string, the ad date, in the private preferences file "hj_bbc_pre".
 */
package com.hj.bbc.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 广告关闭日期的保存
 */
public class PrefUtil {
	private static final String PREF_NAME = "hj_bbc_pre";
	private static final String KEY_AD_DATE = "adDate";

	public static void putAdDate(String date, Context context) {
		// commit writes synchronously on the calling thread, and its success flag is ignored.
		getSpf(context).edit().putString(KEY_AD_DATE, date).commit();
	}

	/** 未保存过时返回 "" */
	public static String getAdDate(Context context) {
		return getSpf(context).getString(KEY_AD_DATE, "");
	}

	private static SharedPreferences getSpf(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
