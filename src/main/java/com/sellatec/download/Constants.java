package com.sellatec.download;

/** 下载库常量 */
public class Constants {
	/** 是否输出详细日志 */
	public static final boolean LOGV = false;
}
