/*
 * Wraps a Context to send broadcasts limited to this app's package, look up the active network and
 * start threads.
 */
package com.sellatec.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 对系统服务的包装 */
public class SystemFacade {
	private Context mContext;

	public SystemFacade(Context c) {
		mContext = c;
	}

	/** 广播只发给本应用 */
	public void sendBroadcast(Intent intent) {
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	public NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so callers must handle that
		// case.
		return cm.getActiveNetworkInfo();
	}

	public void startThread(Thread thread) {
		thread.start();
	}
}
