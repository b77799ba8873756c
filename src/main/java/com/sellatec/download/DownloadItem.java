/*
 * Plain value holder for one download request: caller-chosen uid, source url, target path,
 * notification flag and title. The shorter constructors delegate to the full one, using false for
 * showNotify and null for an omitted title. Every field can also be replaced through its setter.
 */
package com.sellatec.download;

public class DownloadItem {
	private String uid;
	private String url;
	private String path;
	private boolean showNotify;
	private String title;

	public String getUid() {
		return uid;
	}
	public String getUrl() {
		return url;
	}
	public String getPath() {
		return path;
	}
	public boolean isShowNotify() {
		return showNotify;
	}
	public String getTitle() {
		return title;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setShowNotify(boolean showNotify) {
		this.showNotify = showNotify;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public DownloadItem(String uid, String url, String path, boolean showNotify, String title) {
		this.uid = uid;
		this.url = url;
		this.path = path;
		this.showNotify = showNotify;
		this.title = title;
	}

	/**
	 * Leaves showNotify false and title null.
	 */
	public DownloadItem(String uid, String url, String path) {
		this(uid, url, path, false, null);
	}

	/**
	 * Same as the three-argument form but keeps the given title.
	 */
	public DownloadItem(String uid, String url, String path, String title) {
		this(uid, url, path, false, title);
	}
}
