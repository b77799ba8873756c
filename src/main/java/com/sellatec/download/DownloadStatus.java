/*
 * Converts a download record row into a Status whose mStatus is a DownloadManager STATUS_ constant
 * instead of the raw HTTP-style code in the table.
 */
package com.sellatec.download;

import android.app.DownloadManager;
import android.database.Cursor;

/** 下载记录对外的状态 */
public class DownloadStatus {
	public static class Status {
		/**
		 * Package-private, so only this package can turn a Status back into a row URI.
		 */
		long mId;
		/** DownloadManager.STATUS_* */
		public long mStatus;
		/** 文件的绝对路径 */
		public String mFileName;
		public long mCurrentBytes;
		/** 未知时为 -1 */
		public long mTotalBytes;

		/**
		 * Labels the value passed in rather than mStatus. Anything other than the five constants
		 * gives "".
		 */
		public String getStatusString(long status) {
			switch ((int) status) {
			case DownloadManager.STATUS_PENDING:
				return "等待中";
			case DownloadManager.STATUS_RUNNING:
				return "下载中";
			case DownloadManager.STATUS_PAUSED:
				return "已暂停";
			case DownloadManager.STATUS_SUCCESSFUL:
				return "已完成";
			case DownloadManager.STATUS_FAILED:
				return "下载失败";
			default:
				return "";
			}
		}
	}

	/** 读游标当前行；记录的 19x/2xx/4xx/5xx 状态换成 DownloadManager 的状态 */
	static Status read(Cursor c) {
		Status s = new Status();
		s.mId = c.getLong(c.getColumnIndexOrThrow("_id"));
		s.mFileName = c.getString(c.getColumnIndexOrThrow("_data"));
		s.mCurrentBytes = c.getLong(c.getColumnIndexOrThrow("current_bytes"));
		s.mTotalBytes = c.getLong(c.getColumnIndexOrThrow("total_bytes"));
		int status = c.getInt(c.getColumnIndexOrThrow("status"));
		// Checks run in order, so 200 is successful, and any other 2xx, 4xx or 5xx, such as 495,
		// is failed before control is looked at.
		if (status == 200) {
			s.mStatus = DownloadManager.STATUS_SUCCESSFUL;
		} else if (Downloads.Impl.isStatusCompleted(status)) {
			s.mStatus = DownloadManager.STATUS_FAILED;
		} else if (c.getInt(c.getColumnIndexOrThrow("control")) == 1 || status > 192) {
			s.mStatus = DownloadManager.STATUS_PAUSED;		//已暂停、等待重试、离线、SD卡异常
		} else if (status == 192) {
			s.mStatus = DownloadManager.STATUS_RUNNING;
		} else {
			// Reached by codes up to 191 with control 0, such as the default 190.
			s.mStatus = DownloadManager.STATUS_PENDING;
		}
		return s;
	}
}
