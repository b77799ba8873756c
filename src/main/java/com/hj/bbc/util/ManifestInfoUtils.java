package com.hj.bbc.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** 
 * @ClassName: ManifestInfoUtils 
 * @Description: Meta-data multi-channel package 
 */
public class ManifestInfoUtils {

	/** 
	 * get string from ApplicationInfo 
	 * @param context 
	 * @return string metadata 
	 */
	public static String getMetaDataFromApplication(Context context) {
		ApplicationInfo appInfo;
		String value = null;
		try {
			// Reads the channel name from the manifest meta-data; returns null when the package
			// lookup fails.
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// If the application has no meta-data bundle, metaData is null and this line throws.
			value = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
}
