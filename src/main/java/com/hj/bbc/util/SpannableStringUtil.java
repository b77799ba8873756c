/*
 * Turns [h2]...[/h2] markers into bold text at 1.2 times the size inside a SpannableStringBuilder,
 * copying the rest of the text as is.
 */
package com.hj.bbc.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class SpannableStringUtil {
	private static final String H2_START = "[h2]";
	private static final String H2_END = "[/h2]";

	/** [h2]...[/h2] 之间的文字设为加粗加大, 标记本身去掉 */
	public static SpannableStringBuilder string2SpanStr(String str) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int from = 0;
		int start;
		while ((start = str.indexOf(H2_START, from)) != -1) {
			int end = str.indexOf(H2_END, start);
			// An [h2] with no closing tag ends the scan, and the rest is appended verbatim, marker
			// included.
			if (end == -1) break;
			ssb.append(str.substring(from, start));
			// Spans use positions in the output, which shrinks as markers are removed. So
			// "a[h2]T[/h2]b" becomes "aTb" with the span over index 1 to 2.
			int spanStart = ssb.length();
			ssb.append(str.substring(start + H2_START.length(), end));
			ssb.setSpan(new StyleSpan(Typeface.BOLD), spanStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(1.2f), spanStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			from = end + H2_END.length();
		}
		ssb.append(str.substring(from));
		return ssb;
	}
}
