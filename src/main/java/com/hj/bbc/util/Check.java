/*
 * Static helpers for device checks: network availability and type, external storage state and free
 * space, a font size based on screen width, the Wi-Fi MAC string and the model name, along with
 * two small string helpers.
 */
package com.hj.bbc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.hj.bbc.ConstantData;

public class Check {

	/** 是否有可用的网络连接 */
	public static boolean checkNet(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// getActiveNetworkInfo returns null when no network is active, so null counts as offline.
		return info != null && info.isConnected();
	}

	/** SD 卡是否已挂载 */
	public static boolean checkSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** SD 卡可用空间, 单位 MB */
	public static long getAvailaleSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting to long before multiplying keeps large cards from overflowing int. For example,
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which gives 3906 MB after the
		// divisions.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() / 1024 / 1024;
	}

	/** 按屏幕宽度给出字体大小 */
	public static int adjustFontSize() {
		// Reads the width stored in ConstantData.width, which must be set before this call. Widths
		// of 480 give 16, 540 gives 18, and 1080 gives 20.
		int width = ConstantData.width;
		if (width <= 240) {
			return 12;
		} else if (width <= 320) {
			return 14;
		} else if (width <= 480) {
			return 16;
		} else if (width <= 720) {
			return 18;
		}
		return 20;
	}

	/** from 处或其后的第一个换行符的位置, 没有时返回 -1 */
	public static int indexOfNextNL(String str, int from) {
		// Returns the same result as String.indexOf with a char. A negative from searches the
		// whole string.
		return str.indexOf('\n', from);
	}

	/** 是否中文字符(汉字及中文标点) */
	public static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		// Besides ideographs, this also counts CJK punctuation and the whole half-width and
		// full-width forms block, so full-width Latin letters count as Chinese too.
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Returns whatever string WifiManager reports for the current connection.
		return wifi.getConnectionInfo().getMacAddress();
	}

	/** 手机型号 */
	public static String getSystemInfo() {
		return Build.MODEL;
	}

	/** 当前网络类型(ConnectivityManager.TYPE_WIFI、TYPE_MOBILE 等), 无网络时为 -1 */
	public static int getNetType(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// The value is one of the ConnectivityManager TYPE_ constants, or -1 when getNetworkInfo
		// returns null.
		return info == null ? -1 : info.getType();
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
