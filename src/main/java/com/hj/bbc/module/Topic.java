/*
 * Plain data holder for one topic: a title, its translation, a description and the ordered list of
 * XmlFragment items under it.
 */
package com.hj.bbc.module;

import java.util.List;

/**
 * 书的一个主题(toc)及其 fragment 列表
 */
public class Topic {
	private String title;
	private String translate;
	private String description;
	/**
	 * Stored as the very list passed in. Callers that change that list change the topic as well.
	 */
	private List<XmlFragment> fragmentList;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTranslate() {
		return translate;
	}
	public void setTranslate(String translate) {
		this.translate = translate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<XmlFragment> getFragmentList() {
		return fragmentList;
	}
	public void setFragmentList(List<XmlFragment> fragmentList) {
		this.fragmentList = fragmentList;
	}
}
