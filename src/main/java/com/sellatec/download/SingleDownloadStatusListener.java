package com.sellatec.download;

/** 单个下载的状态回调，在主线程调用 */
public interface SingleDownloadStatusListener {
	/** 下载记录每次变化 */
	void onDownloadStatusChange(DownloadStatus.Status status);

	/** 对已完成的下载再次 sendEvent */
	void onClickSuccessItem(DownloadStatus.Status status);
}
