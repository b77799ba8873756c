/*
 * Binds a third-party account by opening the bind page in a WebView. The platform name and result
 * JSON from the launching intent go in as query parameters, and the same values are also posted
 * with HttpUtil. LoadURL calls postData off the main thread, and postData hands each WebView load
 * back to the UI thread. The WebViewClient keeps pages on the bind domain inside the WebView and
 * sends other links to outside apps. When a bind-domain address with uname and uid starts loading,
 * those two values go back as result code 1 and the activity finishes.
 */
package com.hj.bbc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.hj.bbc.login.HttpUtil;
import com.hj.bbc.util.ButtonSelector;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 绑定账号界面
 * 
 *
 */
public class BindActivity extends Activity {

    private ProgressBar pb;
    private WebView webView;

    private WebViewClient wvc = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("跳转界面：" + url);
            if (isBindHost(url)) {
                // Returning false lets the WebView load bind-domain pages itself; any other
                // address opens through ACTION_VIEW.
                return false;
            }
            Uri uri = Uri.parse(url);
            Intent it  =new  Intent(Intent.ACTION_VIEW, uri);
            startActivity(it); 
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            System.out.println("加载界面：" + url);

            pb.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);

            // Success is found by address, not page content: a bind-domain URL whose query holds
            // both uname= and uid= marks a completed bind.
            if (isBindHost(url) && url.contains("uname=") && url.contains("uid=")) {

                try {
                    // Takes only the first two query parameters and uses their names as extra
                    // keys. For example, ?uname=a%20b&uid=42 gives uname "a b" and uid "42". A URL
                    // with no '?' or fewer than two parameters throws, and the catch shows the
                    // failure toast.
                    String parts[] = url.split("\\?");
                    String params[] = parts[1].split("&");
                    String one[] = params[0].split("=");
                    String two[] = params[1].split("=");

                    System.out.println("@@@" + one[0] + "_" + one[1]);
                    System.out.println("@@@" + two[0] + "_" + two[1]);
                    Intent it = new Intent();
                    it.putExtra(one[0], URLDecoder.decode(one[1]));
                    it.putExtra(two[0], URLDecoder.decode(two[1]));

                    // Result code 1 with these extras is what the calling screen receives.
                    BindActivity.this.setResult(1, it);
                    BindActivity.this.finish();
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), "绑定失败，请重试", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pb.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error closes the screen without setting a result.
            BindActivity.this.finish();
        }
    };

    /**
     * Strips the first label of the bind host when at least two dots remain, then matches that
     * domain or any subdomain. For bind host "m.a.b", dot is 1 and a second dot exists, so domain
     * is "a.b", and both "a.b" and "x.a.b" match. For "a.b" there is no second dot, so the domain
     * stays "a.b".
     */
    private boolean isBindHost(String url) {
        String host = Uri.parse(url).getHost();
        String bindHost = Uri.parse(ConstantData.BIND_URL).getHost();
        // An address with no host, such as a relative or scheme-only URL, is never treated as the
        // bind domain.
        if (host == null || bindHost == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        bindHost = bindHost.toLowerCase(Locale.US);
        int dot = bindHost.indexOf('.');
        String domain = bindHost.indexOf('.', dot + 1) > 0 ? bindHost.substring(dot + 1) : bindHost;
        return (host.equals(domain) || host.endsWith("." + domain));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_register);
        webView = (WebView) findViewById(R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        pb = (ProgressBar) findViewById(R.id.progressBar);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setPluginsEnabled(true);// 支持插件.
        webSetting.setNeedInitialFocus(false);
        initTitle();
        webView.setWebViewClient(wvc);

        // Starts the bind request only after the client and settings are in place, so the first
        // page load already goes through wvc.
        new LoadURL().execute();
    }

    /**
     * Runs on the LoadURL worker thread. It loads the bind page with the three values as query
     * parameters, posts the same values with HttpUtil and prints the reply, then loads the same
     * page again. Any exception thrown here reaches doInBackground, which cancels the task.
     */
    public void postData(final WebView webView, Intent intent) throws IOException, ClientProtocolException {

        Map<String, String> data = new HashMap<String, String>();

        data.put("platform", intent.getStringExtra("plat"));
        data.put("resultjson", intent.getStringExtra("json"));
        data.put("source", ConstantData.SOURCE);
        String url = ConstantData.BIND_URL;
        String postData = "?platform=" + URLEncoder.encode(intent.getStringExtra("plat"), "UTF-8")
                + "&resultjson=" + URLEncoder.encode(intent.getStringExtra("json"), "UTF-8");
        postData += "&source=" + URLEncoder.encode(ConstantData.SOURCE, "UTF-8");
        final String page = url + postData;
        // WebView 只能在界面线程调用
        Runnable load = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(page);
            }
        };
        runOnUiThread(load);
        System.out.println("&&&" + url+postData);

        String msg = HttpUtil.httpByPost2String(url, data, null, null);
        System.out.println("$$$" + msg);
        runOnUiThread(load);

    }

    private void initTitle() {

        Button back = (Button) findViewById(R.id.lessonlist_back);
        back.setBackgroundDrawable(ButtonSelector.getDrawable(this, R.drawable.go_back, R.drawable.go_back2));
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BindActivity.this.finish();

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * The progress bar is shown here, hidden when a page finishes loading, and hidden with a toast
     * if the task is cancelled.
     */
    class LoadURL extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = getIntent();
            try {
                postData(webView, intent);
            } catch (Exception e) {
                e.printStackTrace();
                // cancel(false) makes onCancelled run instead of onPostExecute once doInBackground
                // returns.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            pb.setVisibility(View.GONE);
            Toast.makeText(BindActivity.this, "绑定失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

}
