/*
 * Base screen that gives each subclass a shared options menu (about, more apps, login or quit,
 * feedback) and handles those choices. A login started from the menu comes back through
 * onActivityResult, which sets the shared ConstantData.hasLogin flag, relabels the menu item and
 * resumes any book download that was waiting on the login. The Statistics task posts user and
 * device details to a statistics address off the main thread and counts app opens in
 * SharedPreferences, offering a share dialog on the twentieth open. The menu, the result handler
 * and the feedback listener all read the static login state in ConstantData.
 */
package com.hj.bbc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.login.PrefUtil;
import com.hj.bbc.util.Check;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面基类
 *
 */
public class BaseActivity extends FragmentActivity{
	/** 菜单栏 **/
	public Menu menu;
	/** 上下文 **/
	public Context mContext = this;
	/**
	 * Preference file that holds the open counter; the name and user keys below are unused in this
	 * class.
	 */
	private final String STORE_NAME = "DownloadSettings";
	private final String USER_NAME = "user_name";
	private final String USER_ID = "user_id";
	private final String OPEN_TIMES = "openTimes";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so onActivityResult can relabel the login item later; it may stay null if the menu
		// was never created.
		this.menu = menu;
		// The third argument is the display order, so the items show as feedback, more apps,
		// about, then login or quit.
		menu.add(Menu.NONE, Menu.FIRST + 0, 3, R.string.about).setIcon(R.drawable.icon_about);
		menu.add(Menu.NONE, Menu.FIRST+1, 2, R.string.moreApp).setIcon(R.drawable.icon_more);
		if (!ConstantData.hasLogin) {
			menu.add(Menu.NONE, Menu.FIRST + 2, 4, R.string.login).setIcon(R.drawable.icon_login);
		} else {
			menu.add(Menu.NONE, Menu.FIRST + 2, 4, R.string.quit).setIcon(R.drawable.icon_logout);
		}
		menu.add(Menu.NONE, Menu.FIRST+4, 1, R.string.feedback).setIcon(R.drawable.icon_feedback);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt every time the menu is shown, so the login or quit entry follows hasLogin even
		// when another screen changed it.
		menu.clear();
		menu.add(Menu.NONE, Menu.FIRST + 0, 3, R.string.about).setIcon(R.drawable.icon_about);
		menu.add(Menu.NONE, Menu.FIRST+1, 2, R.string.moreApp).setIcon(R.drawable.icon_more);
		if (!ConstantData.hasLogin) {
			menu.add(Menu.NONE, Menu.FIRST + 2, 4, R.string.login).setIcon(R.drawable.icon_login);
		} else {
			menu.add(Menu.NONE, Menu.FIRST + 2, 4, R.string.quit).setIcon(R.drawable.icon_logout);
		}
		menu.add(Menu.NONE, Menu.FIRST+4, 1, R.string.feedback).setIcon(R.drawable.icon_feedback);
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		switch(item.getItemId()){
		case Menu.FIRST+0:
			Intent intentToAbout = new Intent(this,AboutActivity.class);
			startActivity(intentToAbout);
			break;
		case Menu.FIRST+1:
			ExchangeDataService exchangeDataService = new ExchangeDataService();
			ExchangeViewManager viewManager = new ExchangeViewManager(this,exchangeDataService);
			viewManager.addView(7, null, new Drawable[]{});
			break;
		case Menu.FIRST+2:
			// Logging out only clears the flag and swaps the item back to login; nothing in shared
			// preferences is changed here.
			if (ConstantData.hasLogin) {
				Toast.makeText(this, R.string.quitSuccess, Toast.LENGTH_SHORT).show();
				item.setTitle(getResources().getString(R.string.login));
				item.setIcon(R.drawable.icon_login);
				ConstantData.hasLogin = false;
			} else {
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				// Request code 1 is what onActivityResult checks to recognise this login.
				startActivityForResult(intent, 1);
			}
			break;
		case Menu.FIRST+4:
			UMFeedbackService.setGoBackButtonVisible();
			FeedBackListener listener = new FeedBackListener() {

				@Override
				public void onResetFB(Activity arg0, Map<String, String> arg1,
						Map<String, String> arg2) {
				}
				@Override
				public void onSubmitFB(Activity arg0) {
					// Runs when feedback is sent: it attaches the stored user name, or the
					// not-logged-in text, as contact info under the account label.
					Map<String, String> contactMap = new HashMap<String, String>();
					String username = getResources().getString(R.string.feedback_not_login_in);
					if(ConstantData.hasLogin){
						 username = PrefUtil.getUserName(BaseActivity.this);
					}
					contactMap.put(getResources().getString(R.string.feedback_hj_account), username);
					UMFeedbackService.setContactMap(contactMap);
				}
			};
			UMFeedbackService.setFeedBackListener(listener);
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * 活动返回处理方法
	 */
	@Override
	public void onActivityResult(int requstCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requstCode, resultCode, data);
		if (resultCode == 1) 
		{
			if(requstCode == 1)
			{
				// A missing extra gives -2, which never equals LOGIN_VERIFY_SUCCESS, so nothing
				// happens.
				int result = data.getIntExtra("result", -2);
				if (result == LoginActivity.LOGIN_VERIFY_SUCCESS) 
				{
					Toast.makeText(BaseActivity.this, R.string.loginSuccess, Toast.LENGTH_SHORT).show();
					ConstantData.hasLogin = true;
					//登录统计
					Statistics statistic = new Statistics();
					// The "login" argument makes the task send the statistics post but skip the
					// open counter.
					statistic.execute("login");
					if(menu != null)
					{
						menu.findItem(Menu.FIRST+2).setTitle(R.string.quit);
						menu.findItem(Menu.FIRST+2).setIcon(R.drawable.icon_logout);
					}
					//登陆成功下载书籍
					if(ConstantData.bookClickId != 0)
					{
						// bookClickView was saved when a download needed a login; it is put back
						// to unready before the download starts again.
						BookView bookView = ConstantData.bookClickView;
						bookView.setMode(BookView.Mode.unready);
						bookView.download();
					}
				}
			}
		}
		if (requstCode == 1) {
			// 登录结果已处理: 书的下载只在它请求的这次登录后继续
			ConstantData.bookClickId = 0;
			ConstantData.bookClickView = null;
		}
	}
	
	/**
	 * 统计方法:打开次数累加,达到20次弹出提示 分享给好友
	 *
	 */
	public class Statistics extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params) {
			int isSuccess = 0;
			// Runs on the background thread, and before the login check, so every run of the task
			// sends the statistics post.
			statistics();
			if("login".equals(params[0]))
			{
				return 0;
			}
			SharedPreferences prefs = mContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
			int times = prefs.getInt(OPEN_TIMES, 0);
			
			// With a stored value of 19 this returns 1 and writes nothing; onPostExecute then
			// shows the dialog and sets the count to 0. With 5 stored it writes 6 and returns 0.
			if (times + 1 == 20)
			{
				isSuccess = 1;
			}
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(OPEN_TIMES, times+1);
				editor.commit();
			}
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread, so the dialog can be built here with the activity as
			// context.
			if (result == 1)
			{
				SharedPreferences prefs = mContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
				new AlertDialog.Builder(mContext)
				.setMessage(R.string.shareToFriends)
				.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener(){
			        @Override
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	shareTo(mContext.getResources().getString(R.string.shareTo));
			        }
			    })
			    .setNegativeButton(R.string.Cancel, null)
			    .show();
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(OPEN_TIMES, 0);
				editor.commit();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * 统计使用活动方法
	 */
	public void statistics(){
		//执行统计方法
		if (Check.checkNet(mContext))
		{
			String mac = Check.getLocalMacAddress(mContext);
			String phoneName = Check.getSystemInfo();
			getHttpPostResponse(phoneName,mac);
		}
	}
	
	/**
	 * Builds a form body such as
	 * rnd=1&user=...&userid=...&mac=...&phonename=...&ostype=1&apptype=...&nettype=...&source=...,
	 * posts it and returns the response text, or null if anything throws. Only the user name goes
	 * through URLEncoder; the other values are added as they are.
	 */
	public String getHttpPostResponse(String phoneName, String mac){
		String response = null;
		try{
			String userName = PrefUtil.getUserName(mContext);
			String userId = PrefUtil.getUserId(mContext);

			StringBuilder urlBuffer = new StringBuilder();
			urlBuffer.append("rnd=1");
			// The user and userid pair is only added when one of the stored values exists.
			if(userName != null || userId != null){
				urlBuffer.append("&user=");
				try {
					urlBuffer.append(URLEncoder.encode(userName, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					urlBuffer.append(URLEncoder.encode(userName));
				}
				urlBuffer.append("&userid=");
				urlBuffer.append(userId);
			}
			
			urlBuffer.append("&mac=");
			urlBuffer.append(mac);
			urlBuffer.append("&phonename=");
			urlBuffer.append(phoneName);
			urlBuffer.append("&ostype=1");
			urlBuffer.append("&apptype=");
			urlBuffer.append(ConstantData.APPTYPE);
			urlBuffer.append("&nettype=");
			urlBuffer.append(Check.getNetType(mContext));
			urlBuffer.append("&source=");
			urlBuffer.append(ConstantData.SOURCE);
			String urlRequest = urlBuffer.toString();
			
			HttpURLConnection conn = null;
			try {
				URL myUrl = new URL(ConstantData.STATISTIC_URL);
				conn = (HttpURLConnection) myUrl.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.connect();
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				out.writeBytes(urlRequest);
				out.flush();
				out.close();
				// 缓冲的请求体要在读取响应时才发出
				response = new String(readInputStream(conn.getInputStream()), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Disconnects on success and on failure alike, so the connection is not left open.
				if (conn != null) conn.disconnect();
			}
		}catch(Exception e){}
		return response;
	}
	
	/**
	 * Reads in 16 KB chunks until read returns -1, closes both streams, and returns everything
	 * read as one array.
	 */
	public byte[] readInputStream(InputStream inStream) throws Exception {   
	    ByteArrayOutputStream outSteam = new ByteArrayOutputStream();   
	
	    byte[] buffer = new byte[16384];   
	    int len = 0;   
	    while ((len = inStream.read(buffer)) != -1) {   
	        outSteam.write(buffer, 0, len);   
	    }   
	    outSteam.close();   
	    inStream.close();   
	    return outSteam.toByteArray();   
	}
	
	/**
	 * Sends the text as a plain-text share, wrapped in a chooser so the user picks the target app.
	 */
	private void shareTo(String shareContent) {  
		Intent i_share = new Intent(Intent.ACTION_SEND);  
		i_share.putExtra(Intent.EXTRA_TEXT, shareContent);  
		i_share.setType("text/plain");  
		i_share = Intent.createChooser(i_share, getResources().getString(R.string.whereToShare));  
		startActivity(i_share);  
	} 
}
