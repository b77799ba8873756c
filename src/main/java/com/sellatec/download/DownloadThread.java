/*
 * A worker thread that fetches one record's URL into its file. It resumes with a Range request
 * when bytes are already on disk. It reports progress back through the ContentResolver and can
 * show a notification. download returns a status code: 200 success, 193 paused or deleted, 199
 * storage unavailable, a 4xx or 5xx from the server, 494 for other responses, or 495 for I/O
 * errors and short bodies. finish frees the queue slot and stores that code.
 */
package com.sellatec.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程：用 HTTP 把 mUri 取到 mFileName，暂停过的从已有字节续传（Range）。
 * 每 64KB 更新一次记录并检查是否已暂停（control=1）或已删除。
 */
public class DownloadThread extends Thread {
	/**
	 * Progress is written and the pause check is made once per 64 KiB received, not on every 8 KiB
	 * read.
	 */
	private static final int UPDATE_BYTES = 64 * 1024;
	private Context mContext;
	private DownloadInfo mInfo;
	private StorageManager mStorageManager;
	/**
	 * Byte counters that run ends up writing back. They start from the record's values, so an
	 * early exit stores them unchanged.
	 */
	private long mCurrentBytes;
	private long mTotalBytes;

	public DownloadThread(Context context, SystemFacade systemFacade, DownloadInfo info, StorageManager storageManager) {
		mContext = context;
		mInfo = info;
		mStorageManager = storageManager;
		mCurrentBytes = info.mCurrentBytes;
		mTotalBytes = info.mTotalBytes;
	}

	@Override
	public void run() {
		finish(download());
	}

	/** 返回结束时的状态 */
	private int download() {
		File file = new File(mInfo.mFileName);
		if (!mStorageManager.isAvailable(file)) return 199;		//SD卡异常
		if (isStopped()) return 193;
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			// Resumes from the file's real length rather than the recorded count, but only if the
			// record already had bytes and the file exists. A record of 5000 with a file of 4800
			// asks for bytes 4800 onward.
			mCurrentBytes = mInfo.mCurrentBytes > 0 && file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			for (Pair<String, String> header : mInfo.getHeaders()) {
				conn.addRequestProperty(header.first, header.second);
			}
			if (mCurrentBytes > 0) conn.setRequestProperty("Range", "bytes=" + mCurrentBytes + "-");
			int code = conn.getResponseCode();
			// A 4xx or 5xx code is stored as the status itself, and any other code, such as a 3xx,
			// becomes 494.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return code >= 400 && code < 600 ? code : 494;
			boolean append = code == HttpURLConnection.HTTP_PARTIAL && mCurrentBytes > 0;
			// A 200 reply to a Range request carries the whole file, so the count restarts at 0
			// and the file is overwritten instead of appended.
			if (!append) mCurrentBytes = 0;		//服务器不支持续传时从头下载
			int length = conn.getContentLength();
			// For a partial reply the length covers only the rest. With 4800 bytes present and a
			// Content-Length of 5200, the total is 10000. A missing length gives -1.
			mTotalBytes = length < 0 ? -1 : mCurrentBytes + length;
			file.getParentFile().mkdirs();
			// Append only when the server honored the Range, so the existing bytes stay at the
			// front of the file.
			out = new FileOutputStream(file, append);
			updateProgress();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			long lastUpdate = mCurrentBytes;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				mCurrentBytes += n;
				// The pause or delete check comes before the progress write, so a stopped record
				// is not marked as running again.
				if (mCurrentBytes - lastUpdate >= UPDATE_BYTES) {
					lastUpdate = mCurrentBytes;
					if (isStopped()) return 193;
					updateProgress();
				}
			}
			// With an unknown length, however much arrived counts as complete.
			if (mTotalBytes < 0) mTotalBytes = mCurrentBytes;
			// A stream that ends early leaves the count below the total and gives 495, and the
			// bytes already written stay for a later resume.
			return mCurrentBytes == mTotalBytes ? 200 : 495;
		} catch (IOException e) {
			return 495;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
			if (conn != null) conn.disconnect();
		}
	}

	/** 记录已删除或已暂停 */
	private boolean isStopped() {
		Cursor c = mContext.getContentResolver().query(mInfo.getMyDownloadsUri(), new String[] { "control" },
				null, null, null);
		try {
			// A missing row, meaning the record was deleted, counts as stopped, just as control 1
			// does.
			return !c.moveToFirst() || c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	private void updateProgress() {
		ContentValues values = new ContentValues();
		// Every progress write sets the status back to 192, running.
		values.put("status", 192);
		values.put("current_bytes", mCurrentBytes);
		values.put("total_bytes", mTotalBytes);
		mContext.getContentResolver().update(mInfo.getMyDownloadsUri(), values, null, null);
		showNotification(192);
	}

	private void finish(int status) {
		// 先出队，之后立即继续的请求才能再次入队
		DownloadHandler.getInstance().dequeueDownload(mInfo.mId);
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("current_bytes", mCurrentBytes);
		values.put("total_bytes", mTotalBytes);
		// Zero rows updated means the record was deleted while the thread ran, so the notification
		// is cancelled instead of updated.
		if (mContext.getContentResolver().update(mInfo.getMyDownloadsUri(), values, null, null) == 0) {
			showNotification(0);		//记录已删除
			return;
		}
		showNotification(status);
		// The completion intent is sent only after the success status has been stored.
		if (status == 200) mInfo.sendIntentIfRequested();
	}

	/** status 为 0 时取消通知 */
	private void showNotification(int status) {
		// Needs both the global switch set through HJDownloadManage.setNotifyEnable and the
		// record's own showNotify flag.
		if (!HJDownloadManage.sNotifyEnable || !mInfo.mShowNotify) return;
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The record id doubles as the notification id and the PendingIntent request code, so each
		// download keeps one notification and its own click intent.
		int id = (int) mInfo.mId;
		if (status == 0) {
			nm.cancel(id);
			return;
		}
		Intent click = new Intent("android.intent.action.hj.notify.click").setPackage(mContext.getPackageName());
		Notification.Builder builder = new Notification.Builder(mContext)
				.setContentTitle(mInfo.mTitle)
				.setContentIntent(PendingIntent.getBroadcast(mContext, id, click, PendingIntent.FLAG_IMMUTABLE));
		if (status == 192) {
			// With 32768 of 131072 bytes, the result is 25. When the total is unknown or 0, the
			// bar is indeterminate instead.
			int percent = mTotalBytes > 0 ? (int) (mCurrentBytes * 100 / mTotalBytes) : 0;
			builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
					.setProgress(100, percent, mTotalBytes <= 0);
		} else {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
					.setContentText(status == 200 ? "下载完成" : status == 193 ? "已暂停" : "下载失败");
		}
		nm.notify(id, builder.build());
	}
}
