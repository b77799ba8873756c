package com.hj.bbc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 按 pattern (如 yyyyMMdd) 格式化日期 */
	public static String getFormatDateString(Date date, String pattern) {
		// A new formatter on each call, since SimpleDateFormat isn't thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}
}
