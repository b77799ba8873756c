/*
 * Writes an error-level log line only while ConstantData.ifLog is true.
 */
package com.hj.bbc.util;

import android.util.Log;

import com.hj.bbc.ConstantData;

public class LogUtil {

	/** ConstantData.ifLog 打开时输出错误日志 */
	public static void e(String tag, String msg) {
		if (ConstantData.ifLog) {
			Log.e(tag, msg);
		}
	}
}
