/*
 * Plain data holder for one fragment entry of a topic: its content, type, header image, sound,
 * title and colored translation lines, all kept as raw strings.
 */
package com.hj.bbc.module;

/**
 * 内容 xml 中主题下的一个 fragment
 */
public class XmlFragment {
	private String content;
	private String fragmentType;
	/**
	 * This property has a setter but no getter.
	 */
	private String fileType;
	private String headerImg;
	private String sound;
	private String fragmentTitle;
	/**
	 * Stored as one unparsed string. Any splitting into lines is up to the caller.
	 */
	private String colorTransLines;

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getFragmentType() {
		return fragmentType;
	}
	public void setFragmentType(String fragmentType) {
		this.fragmentType = fragmentType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getHeaderImg() {
		return headerImg;
	}
	public void setHeaderImg(String headerImg) {
		this.headerImg = headerImg;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	public String getFragmentTitle() {
		return fragmentTitle;
	}
	public void setFragmentTitle(String fragmentTitle) {
		this.fragmentTitle = fragmentTitle;
	}
	public String getColorTransLines() {
		return colorTransLines;
	}
	public void setColorTransLines(String colorTransLines) {
		this.colorTransLines = colorTransLines;
	}
}
