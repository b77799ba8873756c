/*
 * Plain data holder for one book entry. All eight properties are stored and returned as raw
 * strings through getter and setter pairs, with no parsing or validation.
 */
package com.hj.bbc.module;

/**
 * books_frame.xml 中的一本书
 */
public class Book {
	private String name;
	private String downloadUrl;
	/**
	 * Kept as a string rather than a boolean, so callers must compare its text themselves.
	 */
	private String needLogin;
	private String status;
	private String contentName;
	private String bookSize;
	/**
	 * Both background values are stored as given. There is one for the normal look and one for the
	 * gray look.
	 */
	private String bookBg;
	private String bookBgGray;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getNeedLogin() {
		return needLogin;
	}
	public void setNeedLogin(String needLogin) {
		this.needLogin = needLogin;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getContentName() {
		return contentName;
	}
	public void setContentName(String contentName) {
		this.contentName = contentName;
	}
	public String getBookSize() {
		return bookSize;
	}
	public void setBookSize(String bookSize) {
		this.bookSize = bookSize;
	}
	public String getBookBg() {
		return bookBg;
	}
	public void setBookBg(String bookBg) {
		this.bookBg = bookBg;
	}
	public String getBookBgGray() {
		return bookBgGray;
	}
	public void setBookBgGray(String bookBgGray) {
		this.bookBgGray = bookBgGray;
	}
}
