/*
 * Hosts a sign-up web page inside a WebView and hands the registered user name back to the caller.
 * onCreate sets up the view and loads the register page, and the WebViewClient then routes each
 * navigation. The exact back URL closes the screen, other domains open in an external browser, and
 * sign-up pages load in place. When a success page starts loading, its username value becomes the
 * activity result (code 1), which the caller receives once the screen finishes.
 */
package com.hj.bbc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.util.ButtonSelector;

import java.util.Locale;

public class RegisterActivity extends Activity {

	private WebView webView;
	private ProgressBar pb;
	private String userName = null;
	/**
	 * This is an exact match only: a success URL with any other query is parsed for the user name
	 * instead.
	 */
	private static final String successBack = "http://pass.acmelearn.example/signup/mobile/Success.aspx?back";

	/**
	 * Accepts the sign-up domain itself or any of its subdomains. Requiring the leading dot
	 * rejects hosts that merely end in the same letters. URLs with no host, such as mailto: links,
	 * return false and so open externally.
	 */
	private static boolean isSignUpSiteUrl(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		// Locale.US keeps lowercasing stable under locales such as Turkish.
		host = host.toLowerCase(Locale.US);
		return host.equals("acmelearn.example") || host.endsWith(".acmelearn.example");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_register);
		this.webView = (WebView) findViewById(R.id.webView);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.pb = (ProgressBar) findViewById(R.id.progressBar);
		WebSettings webSetting = this.webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setPluginsEnabled(true);
		webSetting.setNeedInitialFocus(false);
		initTitle();
		this.webView.setWebViewClient(webViewClient);
		this.webView.loadUrl("http://pass.acmelearn.example/signup/mobile/register.aspx?source="
				+ ConstantData.APP_REGISTER_SOURCE + ConstantData.SOURCE);
	}

	private void initTitle() {
		Button btn = (Button) this.findViewById(R.id.lessonlist_back);
		btn.setBackgroundDrawable(ButtonSelector.getDrawable(this, R.drawable.go_back, R.drawable.go_back2));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View e) {
				RegisterActivity.this.finish();
			}
		});
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself; only pages on the
			// sign-up site fall through to false.
			boolean handled = true;
			if (url.equals(successBack)) {
				RegisterActivity.this.finish();
			} else if (!isSignUpSiteUrl(url)) {
				// Links outside the sign-up site open in an external browser
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				RegisterActivity.this.startActivity(it);
			} else {
				handled = false;
			}
			return handled;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
			// Example: a query "a=1&username=bob" splits into two parts and sets userName to
			// "bob". With no username part, userName keeps its earlier value, which is null at
			// first. The value is not URL-decoded.
			if (url.contains("http://pass.acmelearn.example/signup/mobile/Success.aspx?") && !url.equals(successBack)) {
				String[] params = url.replace("http://pass.acmelearn.example/signup/mobile/Success.aspx?", "").split("&");
				int len = params.length;
				for (int i = 0; i < len; i++) {
					if (params[i].contains("username=")) {
						userName = params[i].replace("username=", "");
						break;
					}
				}
				Intent it = new Intent();
				it.putExtra("userName", userName);
				// Sets the result without finishing; it is delivered when the page later navigates
				// to the back URL or the user presses back.
				setResult(1, it);
				return;
			}else{
				return;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Must match the URL built in onCreate; errors on any other page are ignored.
			if (("http://pass.acmelearn.example/signup/mobile/register.aspx?source="
					+ ConstantData.APP_REGISTER_SOURCE + ConstantData.SOURCE)
					.equals(failingUrl)) {
				Toast.makeText(RegisterActivity.this, "加载失败", Toast.LENGTH_SHORT)
						.show();
				RegisterActivity.this.finish();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen instead of stepping back through the WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
