/*
 * Parses LRC lyric lines into TimeLrc entries in lrclist, in the order they are read. Each entry
 * gets its start time in milliseconds, and the entry before it gets the gap up to this one as its
 * sleep time.
 */
package com.hj.bbc.util;

import com.hj.bbc.module.TimeLrc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取 lrc 歌词: 每行形如 [mm:ss.xx]text
 */
public class LRCUtils {
	private static final Pattern LINE = Pattern.compile("^\\[(\\d+):(\\d+)(?:\\.(\\d+))?\\](.*)$");

	/**
	 * Repeated ReadLRC calls keep appending to the same list, and the sleep time links across the
	 * boundary between calls.
	 */
	public Vector<TimeLrc> lrclist = new Vector<TimeLrc>();

	/** 读取各行的时间点(毫秒)和文字, 并算出每行到下一行的停留时间 */
	public void ReadLRC(BufferedReader br) throws IOException {
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = LINE.matcher(line.trim());
			// Lines without a numeric time tag are skipped, including metadata tags such as
			// [ti:...].
			if (!m.matches()) continue;
			// 小数部分按秒的小数处理: .5 为 500 毫秒, .05 为 50 毫秒
			String frac = m.group(3) == null ? "0" : m.group(3);
			// [01:02.5] gives (60+2)*1000 + 500 = 62500. Padding "5" to "500" and taking three
			// digits turns the fraction into milliseconds.
			int time = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000
					+ Integer.parseInt((frac + "00").substring(0, 3));
			TimeLrc lrc = new TimeLrc();
			lrc.setTimePoint(time);
			lrc.setLrcString(m.group(4));
			if (!lrclist.isEmpty()) {
				TimeLrc last = lrclist.lastElement();
				// Lines are not sorted, so an earlier time after a later one gives a negative
				// sleep. The last entry never gets a sleep time here.
				last.setSleepTime(time - last.getTimePoint());
			}
			lrclist.add(lrc);
		}
	}
}
