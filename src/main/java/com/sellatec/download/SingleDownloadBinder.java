/*
 * Ties one uid to one download id through the inherited binder map and turns one tap into start,
 * resume, pause or a success callback. sendEvent reads the status by id and, when it starts or
 * resumes, calls observe. observe registers a ContentObserver on that download's row, and its
 * onChange runs on the main looper and forwards each distinct status to the listener.
 * sendRemoveDownloadEvent drops the download, the mapping and the observer.
 */
package com.sellatec.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/** 绑定一个 uid 的下载：一个 sendEvent 完成开始、暂停、继续，状态变化在主线程回调 */
public class SingleDownloadBinder extends DownloadBinder {
	private HJDownloadManage mManage;
	private String mUid;
	private String mUrl;
	private String mPath;
	private SingleDownloadStatusListener mListener;
	private ContentObserver mObserver;
	private DownloadStatus.Status mLastStatus;

	public SingleDownloadBinder(HJDownloadManage manage, Context c, String uid, String url, String path,
			SingleDownloadStatusListener listener) {
		super(c);
		mManage = manage;
		mUid = uid;
		mUrl = url;
		mPath = path;
		mListener = listener;
	}

	/** 已有绑定的下载时开始监听它 */
	@Override
	public void init() {
		int id = getBinder(mUid);
		if (id != -1) observe(id);
	}

	/** 没有下载或已暂停、失败时（继续）下载，下载中则暂停，已完成则回调 onClickSuccessItem */
	public void sendEvent() {
		int id = getBinder(mUid);
		DownloadStatus.Status status = id == -1 ? null : mManage.getStatusById(id);
		if (status == null || status.mStatus == DownloadManager.STATUS_PAUSED
				|| status.mStatus == DownloadManager.STATUS_FAILED) {
			id = (int) mManage.startDownload(mUid, mUrl, mPath, false, null);
			setBinder(mUid, id);
			observe(id);
			// Posts one onChange through the observer's main-thread handler, so the listener sees
			// the state right after the start even if the row changed before the observer was
			// registered.
			mObserver.dispatchChange(false, null);		// 启动前已有的变化
		} else if (status.mStatus == DownloadManager.STATUS_SUCCESSFUL) {
			mListener.onClickSuccessItem(status);
		} else {
			mManage.pause(id);
		}
	}

	/** 停止并删除下载和绑定 */
	public void sendRemoveDownloadEvent() {
		int id = getBinder(mUid);
		if (id != -1) mManage.remove(id);
		removeBinder(mUid);
		if (mObserver != null) mContext.getContentResolver().unregisterContentObserver(mObserver);
		mObserver = null;
	}

	private void observe(final long id) {
		if (mObserver != null) mContext.getContentResolver().unregisterContentObserver(mObserver);
		// Cleared so the first status the new observer sees is always reported.
		mLastStatus = null;
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				// A row that gives a null status is ignored; a repeat with the same mStatus and
				// mCurrentBytes, such as two running updates both at 4096 bytes, is reported only
				// once.
				DownloadStatus.Status status = mManage.getStatusById(id);
				// 几次变化合并到一次回调时只报一次
				if (status == null || (mLastStatus != null && mLastStatus.mStatus == status.mStatus
						&& mLastStatus.mCurrentBytes == status.mCurrentBytes)) return;
				mLastStatus = status;
				mListener.onDownloadStatusChange(status);
			}
		};
		mContext.getContentResolver().registerContentObserver(Downloads.Impl.getRowUri(id), false, mObserver);
	}
}
