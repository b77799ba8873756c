/*
 * A process-wide queue that caps how many downloads run at once. New requests wait in insertion
 * order. Each time a thread finishes, dequeueDownload frees its slot and starts the next waiting
 * entries. Every public entry point is synchronized on the single instance.
 */
package com.sellatec.download;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** 下载队列：同时最多运行 sMaxConcurrent 个下载，其余排队 */
public class DownloadHandler {
	private static final DownloadHandler sInstance = new DownloadHandler();
	/**
	 * Changing this value takes effect only at the next enqueue or dequeue. Lowering it does not
	 * stop downloads already running.
	 */
	static int sMaxConcurrent = 3;
	/**
	 * Keeps waiting entries in insertion order, so they start first in, first out. Enqueuing an id
	 * again replaces its info but keeps its place in the line.
	 */
	private LinkedHashMap<Long, DownloadInfo> mWaiting = new LinkedHashMap<Long, DownloadInfo>();
	private HashSet<Long> mRunning = new HashSet<Long>();

	public static DownloadHandler getInstance() {
		return sInstance;
	}

	public synchronized boolean hasDownloadInQueue(long id) {
		return mWaiting.containsKey(id) || mRunning.contains(id);
	}

	public synchronized void enqueueDownload(DownloadInfo info) {
		mWaiting.put(info.mId, info);
		startDownloads();
	}

	/** 下载线程结束时调用 */
	synchronized void dequeueDownload(long id) {
		mRunning.remove(id);
		startDownloads();
	}

	private void startDownloads() {
		Iterator<DownloadInfo> it = mWaiting.values().iterator();
		// Fills free slots from the head of the queue. With a limit of 3 and 2 running, only one
		// waiting entry starts.
		while (mRunning.size() < sMaxConcurrent && it.hasNext()) {
			DownloadInfo info = it.next();
			// The entry is moved to the running set before its thread starts, so
			// hasDownloadInQueue keeps reporting it throughout.
			it.remove();
			mRunning.add(info.mId);
			info.startDownloadThread();
		}
	}
}
