/*
 * The entry point of the download package. It sets the provider authority and global options, then
 * creates or reuses one record per caller-chosen uid, resets it when needed, and hands the row to
 * DownloadInfo to start. Status is read back through the provider as DownloadStatus.Status.
 * Pausing and removing work only by changing the record, and the running DownloadThread notices
 * the change at its next check.
 */
package com.sellatec.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/** 下载管理：按 uid 建立或复用下载记录并启动，查询状态 */
public class HJDownloadManage {
	/**
	 * A static flag, so it applies to every instance and every running thread.
	 */
	static boolean sNotifyEnable;
	private Context mContext;
	private SystemFacade mSystemFacade;

	private HJDownloadManage(Context c) {
		mContext = c;
		mSystemFacade = new SystemFacade(c);
	}

	public static void setNotifyEnable(boolean enable) {
		sNotifyEnable = enable;
	}

	public static void setMaxConcurrentDownloadAllowed(int max) {
		DownloadHandler.sMaxConcurrent = max;
	}

	public static HJDownloadManage newInstance(Context c, String authority) {
		// newInstance must run before any other use of Downloads.Impl URIs. A second call with
		// another authority changes the URI for everything in this process.
		Downloads.Impl.sAuthority = authority;
		// Keeps the application context, so the manager does not hold onto an Activity.
		return new HJDownloadManage(c.getApplicationContext());
	}

	/** 没有该 uid 的下载时返回 null */
	public DownloadStatus.Status getStatusByUid(String uid) {
		return query(Downloads.Impl.getContentUri(), "userDefineId=?", new String[] { uid });
	}

	DownloadStatus.Status getStatusById(long id) {
		return query(Downloads.Impl.getRowUri(id), null, null);
	}

	private DownloadStatus.Status query(Uri uri, String selection, String[] args) {
		Cursor c = mContext.getContentResolver().query(uri, null, selection, args, null);
		try {
			// When several rows match, only the first is read.
			return c.moveToFirst() ? DownloadStatus.read(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 开始（或继续）下载 uid 的文件。path 不是绝对路径时相对于SD卡。
	 * 已有该 uid 的记录时复用它：暂停或失败的从已下载的字节续传，已完成的重新下载。
	 */
	public long startDownload(String uid, String url, String path, boolean showNotify, String title) {
		// A relative path sits under external storage, so "bbc/a.mp3" becomes that directory plus
		// /bbc/a.mp3. A path starting with "/" is used as is.
		File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
		ContentValues values = new ContentValues();
		values.put("uri", url);
		values.put("_data", file.getPath());
		values.put("showNotify", showNotify ? 1 : 0);
		values.put("title", title);
		// Clearing control undoes an earlier pause, so the thread's stop check passes again.
		values.put("control", 0);
		ContentResolver resolver = mContext.getContentResolver();
		DownloadStatus.Status status = getStatusByUid(uid);
		long id;
		if (status == null) {
			values.put("userDefineId", uid);
			// A new row gets its id from the URI that insert returns, and the table defaults set
			// it to status 190 with unknown size.
			id = ContentUris.parseId(resolver.insert(Downloads.Impl.getContentUri(), values));
		} else {
			id = status.mId;
			if (status.mStatus == DownloadManager.STATUS_SUCCESSFUL) {
				// A finished download starts over from zero. Paused or failed rows keep
				// current_bytes so the thread can resume from the file.
				values.put("current_bytes", 0);
				values.put("total_bytes", -1);
			}
			// The status is reset to pending only if the id is neither waiting nor running, so an
			// active download is not marked as pending.
			if (!DownloadHandler.getInstance().hasDownloadInQueue(id)) values.put("status", 190);
			resolver.update(Downloads.Impl.getRowUri(id), values, null, null);
		}
		// The row is read again after the insert or update, so DownloadInfo sees the values just
		// written.
		Cursor c = resolver.query(Downloads.Impl.getRowUri(id), null, null, null, null);
		try {
			if (c.moveToFirst()) {
				new DownloadInfo.Reader(resolver, c).newDownloadInfo(mContext, mSystemFacade)
						.startIfReady(System.currentTimeMillis(), StorageManager.getInstance(mContext));
			}
		} finally {
			c.close();
		}
		return id;
	}

	/** 暂停：下载线程看到 control=1 后停下 */
	void pause(long id) {
		ContentValues values = new ContentValues();
		// Only the flag is set here. The thread stops at its next 64 KiB check and stores status
		// 193.
		values.put("control", 1);
		mContext.getContentResolver().update(Downloads.Impl.getRowUri(id), values, null, null);
	}

	/** 删除记录（下载线程随之停止）和已下载的文件 */
	void remove(long id) {
		DownloadStatus.Status status = getStatusById(id);
		if (status == null) return;
		// Deleting the row makes the thread's next check find no row and stop. Its final update
		// then changes nothing and cancels the notification.
		mContext.getContentResolver().delete(Downloads.Impl.getRowUri(id), null, null);
		// The file is deleted after the row, and the result is not checked. A thread still writing
		// may keep its stream open until that next check.
		new File(status.mFileName).delete();
	}
}
