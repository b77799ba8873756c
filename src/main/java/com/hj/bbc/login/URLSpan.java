/*
 * A clickable text span that sends an ACTION_VIEW intent for its stored address, which usually
 * opens it in a browser.
 */
package com.hj.bbc.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 点击后用浏览器打开地址的链接
 */
public class URLSpan extends ClickableSpan {
	private String mUrl;
	private Context mContext;

	public URLSpan(String url, Context context) {
		mUrl = url;
		mContext = context;
	}

	@Override
	public void onClick(View widget) {
		// The address is parsed only at click time, and the stored context is used to start the
		// activity.
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
	}
}
