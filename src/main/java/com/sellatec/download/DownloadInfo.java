/*
 * Holds one download row from the downloads content provider plus its request headers, filled by
 * the nested Reader from a cursor. startIfReady asks isReadyToStart whether the task can run. That
 * check covers not already queued, not paused and a status-specific condition. If so, it writes
 * status 192 to the row and enqueues the task on DownloadHandler. restartTime and nextAction
 * compute the delay for status 194 from the failure count, an explicit retry-after value and a
 * per-instance random fuzz. checkCanUseNetwork yields only NETWORK_NO_CONNECTION, NETWORK_BLOCKED
 * or NETWORK_OK.
 */
package com.sellatec.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** 下载任务信息 */
public class DownloadInfo {
	
	/**
	 * Filled only by Reader.readRequestHeaders; callers get a read-only view through getHeaders.
	 */
	private List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();
	public long mId;
	public String mUri;
	public boolean mNoIntegrity;
	public String mHint;
	public String mFileName;
	public String mMimeType;
	public int mDestination;
	public int mControl;
	public int mStatus;
	public int mNumFailed;
	public int mRetryAfter;
	public long mLastMod;
	public String mUid;
	public String mTitle;
	public String mDescription;
	public long mTotalBytes;
	public long mCurrentBytes;
	public String mETag;
	public boolean mDeleted;
	/**
	 * Random value from 0 to 1000 that stretches the backoff, so downloads that failed together do
	 * not all retry at the same moment.
	 */
	public int mFuzz;
	public boolean mShowNotify;

	public static final int NETWORK_OK = 1;
	public static final int NETWORK_NO_CONNECTION = 2;
	public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;
	
	public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;
	public static final int NETWORK_CANNOT_USE_ROAMING = 5;
	
	public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;
	public static final int NETWORK_BLOCKED = 7;

	private Context mContext;
	private SystemFacade mSystemFacade;
	
	/**
	 * Private, so instances are created only through Reader.newDownloadInfo.
	 */
	private DownloadInfo(Context c, SystemFacade f) {
		mContext = c;
		mSystemFacade = f;
		mFuzz = Helpers.sRandom.nextInt(1001);
	}

	public Collection<Pair<String, String>> getHeaders() {
		return Collections.unmodifiableList(mRequestHeaders);
	}

	/**发送下载完成广播 */
	public void sendIntentIfRequested() {
		Intent intent = new Intent("android.intent.action.hj.download.complete");
		intent.putExtra("extra_click_download_uid", mUid);
		mSystemFacade.sendBroadcast(intent);
	}

	/** 异常重试 */
	public long restartTime(long now) {
		if (mNumFailed == 0) return now;
		// A positive retry-after delay replaces the exponential backoff entirely.
		if (mRetryAfter > 0) return mLastMod + mRetryAfter;
		
		// With mNumFailed 3 and mFuzz 500 the delay is 30 * 1500 * 4 = 180000, added to mLastMod;
		// each further failure doubles it.
		return mLastMod + 30 * (1000 + mFuzz) * (1 << (mNumFailed - 1));
	}

	/** 1.是否重试 */
	private boolean isReadyToStart(long now) {
		// A download already waiting in the handler's queue is not queued a second time.
		if (DownloadHandler.getInstance().hasDownloadInQueue(mId)) return false;
		if (mControl == 1) return false;				//已暂停
		
		switch (mStatus) {
		case 0:									//添加下载
		case 190:								//重试
		case 192:				
			return true;
		case 194:								//等待重试
			return restartTime(now) <= now;
		case 195:								//离线
		case 196:
			return checkCanUseNetwork() == NETWORK_OK;
		case 199:								//SD卡异常
			// An SD-card failure is retried only once external storage reports mounted.
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		default:
			break;
		}
		return false;
	}
	
	public boolean hasCompletionNotification() {
		return false;
	}
	
	/** 2.网络判断 */
	public int checkCanUseNetwork() {
		NetworkInfo info = mSystemFacade.getActiveNetworkInfo();
		// A null NetworkInfo means no active network at all.
		if (info == null || !info.isConnected()) return NETWORK_NO_CONNECTION;
		
        // The detailed BLOCKED state is checked only on API 14 and later; older systems skip
        // straight to the type check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
        		&& NetworkInfo.DetailedState.BLOCKED.equals(info.getDetailedState())) {
            return NETWORK_BLOCKED;
        }
		// The type check ends in checkSizeAllowedForNetwork, where every branch yields NETWORK_OK,
		// so a connected, unblocked network is accepted.
		return checkIsNetworkTypeAllowed(info.getType());
	}

	public String getLogMessageForNetworkError(int networkError) {
		String logMsg;
		switch (networkError) {
		case DownloadInfo.NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE:
			logMsg = "download size exceeds recommended limit for mobile network";
			break;
		case DownloadInfo.NETWORK_UNUSABLE_DUE_TO_SIZE:
			logMsg = "download size exceeds limit for mobile network";
			break;
		case DownloadInfo.NETWORK_NO_CONNECTION:
			logMsg = "no network connection available";
			break;
		case DownloadInfo.NETWORK_CANNOT_USE_ROAMING:
			logMsg = "download cannot use the current network connection because it is roaming";
			break;
		case DownloadInfo.NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
			logMsg = "download was requested to not use the current network type";
			break;
		case DownloadInfo.NETWORK_BLOCKED:
			logMsg = "network is blocked for requesting application";
			break;
		default:
			logMsg = "unknown error with network connectivity";
			break;
		}
		return logMsg;
	}

	/** 2.1 网络类型判断 */
	private int checkIsNetworkTypeAllowed(int networkType) {
		int dataUsageCheck = checkSizeAllowedForNetwork(networkType);
		if (dataUsageCheck != NETWORK_OK) return dataUsageCheck;
		return NETWORK_OK;
	}

	/** 2.1.1 网络文件大小判断 */
	private int checkSizeAllowedForNetwork(int networkType) {
		if (mTotalBytes <= 0) return NETWORK_OK;
		if (networkType == ConnectivityManager.TYPE_WIFI) return NETWORK_OK;
		return NETWORK_OK;
	}
	
	/** 3.可以重试检查 */
	void startIfReady(long now, StorageManager storage) {
		if (isReadyToStart(now)) {
			if (Constants.LOGV) {
				Log.v("DownloadManager", "Service spawning thread to handle download " + mId);
			}
			// Writes the row only when the status actually changes, so a download already marked
			// 192 costs no provider update.
			if (mStatus != 192) {
				mStatus = 192;
				ContentValues values = new ContentValues();
				values.put("status", mStatus);
				mContext.getContentResolver().update(getMyDownloadsUri(), values, null, null);
			}
			// The handler, not this method, decides when the thread is actually started.
			DownloadHandler.getInstance().enqueueDownload(this);
		}
	}
	
	public Uri getMyDownloadsUri() {
		return ContentUris.withAppendedId(Downloads.Impl.getContentUri(), mId);
	}
	
	/** 等待重试 */
	long nextAction(long now) {
		// Returns -1 for a finished download, 0 when it can act now, or the remaining wait before
		// a 194 retry is due.
		if (Downloads.Impl.isStatusCompleted(mStatus)) {
			return -1;
		}
		if (mStatus == 194) {
			long when = restartTime(now);
			if (when <= now) return 0;
			return when - now;
		}
		return 0;
	}

	/** 启动线程下载 */
	void startDownloadThread() {
		DownloadThread downloader = new DownloadThread(mContext, mSystemFacade, this,
				StorageManager.getInstance(mContext));
		mSystemFacade.startThread(downloader);
	}
	
    public static int queryDownloadStatus(ContentResolver resolver, long id) {
        final Cursor cursor = resolver.query(ContentUris.withAppendedId(
                Downloads.Impl.getContentUri(), id), new String[] {
                "status" }, null, null, null);
        try {
            // A missing row is reported as status 190, the same value used for a retry.
            if (!cursor.moveToFirst()) {
                return 190;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
	
    /**
     * Reads from whichever row the wrapped cursor currently points at; the caller positions the
     * cursor before each call.
     */
    public static class Reader {
    	private Cursor mCursor;
    	private ContentResolver mResolver;
    	public Reader(ContentResolver resolver, Cursor cursor) {
    		mResolver = resolver;
    		mCursor = cursor;
    	}
    	
    	public DownloadInfo newDownloadInfo(Context c, SystemFacade f) {
    		DownloadInfo info = new DownloadInfo(c, f);
    		// Must follow updateFromDatabase, because the headers Uri is built from the mId it
    		// fills in.
    		updateFromDatabase(info);
    		readRequestHeaders(info);
    		return info;
    	}
    	
    	public void updateFromDatabase(DownloadInfo info) {
    		info.mId = getLong("_id");
    		info.mUri = getString("uri");
    		info.mNoIntegrity = getInt("no_integrity") == 1;
    		info.mShowNotify =  getInt("showNotify") == 1;
    		info.mHint = getString("hint");
    		info.mUid = getString("userDefineId");
    		info.mFileName = getString("_data");
    		info.mMimeType = getString("mimetype");
    		info.mDestination = getInt("destination");
    		info.mStatus = getInt("status");
    		info.mNumFailed = getInt("numfailed");
    		int method = getInt("method");
    		// Keeps only the low 28 bits of the method column: 0x10000005 yields a retry-after of
    		// 5.
    		info.mRetryAfter = method & 0xfffffff;
    		info.mLastMod = getLong("lastmod");
    		info.mTotalBytes = getLong("total_bytes");
    		info.mCurrentBytes = getLong("current_bytes");
    		info.mETag = getString("etag");
    		info.mDeleted = getInt("deleted") == 1;
    		info.mTitle = getString("title");
    		info.mDescription = getString("description");
    		// Locks on this Reader while reading only the control column.
    		synchronized(this) {
    			info.mControl = getInt("control");
    		}
    	}
    	
		private void readRequestHeaders(DownloadInfo info) {
			// Cleared first so that reading the same info again does not duplicate headers.
			info.mRequestHeaders.clear();
			Uri headerUri = Uri.withAppendedPath(info.getMyDownloadsUri(), "headers");
			Cursor cursor = mResolver.query(headerUri, null, null, null, null);
			try {
				int headerIndex = cursor.getColumnIndexOrThrow("header");
				int valueIndex = cursor.getColumnIndexOrThrow("value");
				// An empty header cursor skips the loop and leaves the list empty.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					addHeader(info, cursor.getString(headerIndex), cursor.getString(valueIndex));
				}
			} finally {
				cursor.close();
			}
		}
		
		private void addHeader(DownloadInfo info, String header, String value) {
			info.mRequestHeaders.add(Pair.create(header, value));
		}
    	
    	private String getString(String column) {
    		int index = mCursor.getColumnIndexOrThrow(column);
    		String value = mCursor.getString(index);
    		// An empty string becomes null, so callers see one value for both absent and blank
    		// columns.
    		return (TextUtils.isEmpty(value))?null:value;
    	}
    	
    	/**
    	 * The boxed result is unboxed at each comparison such as getInt(...) == 1.
    	 */
    	private Integer getInt(String column) {
    		return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
    	}
    	
    	private Long getLong(String column) {
    		return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
    	}
    }
}
