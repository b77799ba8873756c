/*
 * Lazily creates one shared StorageManager and tells whether a file's location is writable, given
 * the external storage state.
 */
package com.sellatec.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** 下载位置检查 */
public class StorageManager {
	private static StorageManager sInstance;

	public static synchronized StorageManager getInstance(Context c) {
		if (sInstance == null) sInstance = new StorageManager();
		return sInstance;
	}

	/** SD卡上的文件只在SD卡挂载时可写 */
	public boolean isAvailable(File file) {
		String root = Environment.getExternalStorageDirectory().getPath();
		// Paths outside the external storage root always pass; paths under it pass only while the
		// state is MEDIA_MOUNTED.
		return !file.getPath().startsWith(root)
				|| Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
