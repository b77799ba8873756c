/*
 * Holds the content URI of the download table and the rule for which status codes are final. The
 * authority is a static value set once by HJDownloadManage.newInstance.
 */
package com.sellatec.download;

import android.content.ContentUris;
import android.net.Uri;

/** 下载记录的内容地址与状态码 */
public final class Downloads {
	public static final class Impl {
		/** 由 HJDownloadManage.newInstance 设置 */
		static String sAuthority;

		public static Uri getContentUri() {
			// Until newInstance has set sAuthority, this builds a URI with "null" as the
			// authority.
			return Uri.parse("content://" + sAuthority + "/my_downloads");
		}

		static Uri getRowUri(long id) {
			return ContentUris.withAppendedId(getContentUri(), id);
		}

		/** 2xx 成功，4xx/5xx 失败，都算结束 */
		public static boolean isStatusCompleted(int status) {
			// 200 and 404 are final. 190 pending, 192 running, 193 paused and 199 storage-error
			// are not, so those records can still be resumed.
			return (status >= 200 && status < 300) || (status >= 400 && status < 600);
		}
	}
}
