/*
 * Small file helpers: recursive delete, reading a Bitmap from assets, and creating a file along
 * with its parent directories.
 */
package com.hj.bbc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** 删除文件, 或整个文件夹 */
	public static void delete(File file) {
		// listFiles returns null for a plain file, so the recursion stops there. Children are
		// deleted first because File.delete only removes an empty directory.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// The boolean result is ignored, so a failure to delete is silent.
		file.delete();
	}

	/** 读取 assets 中的图片, 读不到时返回 null */
	public static Bitmap getImageFromAssetsFile(String fileName, Context context) {
		try {
			InputStream is = context.getResources().getAssets().open(fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable asset gives null. A stream that cannot be decoded also gives
			// null, from decodeStream.
			return null;
		}
	}

	/** 创建文件及其上级目录 */
	public static void createNewFile(File file) throws IOException {
		file.getParentFile().mkdirs();
		// Returns false without touching an existing file, and that result is ignored.
		file.createNewFile();
	}
}
