/*
 * Drives the login screen, which has a username and password form sent by LoginTask and also
 * authorization through the Tencent and Weibo SDKs. The tokens from those SDKs go to
 * IsAuthenHJTask, which checks whether the third-party account is already bound. A successful
 * login saves the account through PrefUtil and ends in finish2. finish2 returns the static
 * LOGIN_VERIFY state to the caller with result code 1, then resets it to -1. The register screen
 * (request 1), the bind screen (request 3) and SDK callbacks all report back through
 * onActivityResult. AutoLoginTask reuses login() with stored credentials, so the login state can
 * be checked without this form.
 */
package com.hj.bbc.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.login.AutoLoginInterface;
import com.hj.bbc.login.HttpUtil;
import com.hj.bbc.login.MD5;
import com.hj.bbc.login.PrefUtil;
import com.hj.bbc.login.URLSpan;
import com.hj.bbc.util.ButtonSelector;
import com.hj.bbc.util.Check;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.wbtech.ums.UmsAgent;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	private ImageButton logQQ,logSina;
	/**
	 * Passed with REDIRECT_URL to Weibo.getInstance when the Weibo button is clicked.
	 */
	private final static String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private final static String REDIRECT_URL = "http://www.learnsite.example";
	/**
	 * Created on each Weibo click; onActivityResult passes it any result the earlier branches do
	 * not take, so the SSO flow can complete.
	 */
	SsoHandler mSsoHandler;
	private Weibo mWeibo;

	/**
	 * APP_ID goes to Tencent.createInstance; message holds the validation text chosen by checked()
	 * for the toast in btnLoginClick.
	 */
	private final static String APP_ID = "YOUR_QQ_APP_ID";private String message;
	/**
	 * Stays null until the QQ button is clicked, so before then onActivityResult skips the Tencent
	 * branch entirely.
	 */
	Tencent mTencent;
	/** 登录状态智能，-1:没有登录，0:登录没有验证成功，1:登录验证成功 */
	public static int LOGIN_VERIFY = -1;
	/**
	 * The values LOGIN_VERIFY can take; finish2 sends the current one back as the "result" extra.
	 */
	public static final int LOGIN_VERIFY_NO = -1;
	public static final int LOGIN_VERIFY_FAILED = 0;
	public static final int LOGIN_VERIFY_SUCCESS = 1;
	/**
	 * Compared with String.valueOf of the Integer given to AutoLoginTask, so execute(1) means log
	 * in online and execute(2) means check the stored id offline.
	 */
	public static final String AUTO_LOGIN_NET = "1";
	public static final String AUTO_LOGIN_NONET = "2";
	
	private ProgressDialog mProgressDialog;
	
	private AutoCompleteTextView etLoginUsername;
	private EditText etPwd;
	private Button btnRegist;
	private Button btnLogin;
	private CheckBox cbRemember_pwd;
	private TextView tvForgetPWD;
	
	//清除按钮
	private Button btnClearPwd, btnClearUsername;
	//自动提示的用户名数据
	private  String[] autoCompUserName = null;
	/**
	 * The comma-joined name list read from PrefUtil; kept so btnLoginClick can hand it back to
	 * PrefUtil.saveAutoCompleteTextStr together with the new name.
	 */
	private  String oldAutoCompUserName = null;
	//用户名密码
	private String username;
	/**
	 * Set by checked() from the trimmed fields and read again in LoginTask.onPostExecute to save
	 * the account.
	 */
	private String userpwd;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.mobclick.android.MobclickAgent.onError(this);
		setContentView(R.layout.activity_login);
		findViews();
        setListeners();

        //使用本地存储的用户名和密码信息
        etLoginUsername.setText(PrefUtil.getUserName(this));
    	// Puts the cursor after the restored name.
    	etLoginUsername.setSelection(etLoginUsername.length());
        etPwd.setText(PrefUtil.getPwd(this));
        cbRemember_pwd.setChecked(PrefUtil.getIsRem(this)); 
    	
        //取消用户名的键盘悬浮
        etLoginUsername.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        //第一次弹出键盘
        final  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// One-shot timer: 500 ms after creation it shows the keyboard for the username field, then
		// cancels itself after that single run.
		final java.util.Timer timer = new java.util.Timer(); 
		timer.schedule(new java.util.TimerTask() {      
			public void run() {      
				imm.showSoftInput(etLoginUsername, 0);      
				timer.cancel();
			} 		  
		}, 500);
		initAutoComplete();
		
		initTitle();
	}

	/**
	 * 必须覆盖该方法，否则onActivityResult()无法获得登录信息
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
        // When mTencent exists, its onActivityResult sees every result first. Only a result it
        // leaves unhandled with request code 2 reaches the avatar step; anything else falls
        // through to the branches below.
        if(null != mTencent && !mTencent.onActivityResult(requestCode, resultCode, data) && requestCode == 2){
        	
            if (data == null) {
                return;
            }
            if(requestCode == 2){
                 try{
                	 doSetAvatar(data.getData());
                 }catch (Exception e) {
                 }
                 return;
            }
            
        }else if(resultCode == 1 && requestCode == 1){
        	
        	String username = data.getStringExtra("userName");

        	// RegisterActivity returns the new name URL-encoded under "userName"; it is decoded
        	// into the field and the password is cleared for the user to type.
        	etLoginUsername.setText(URLDecoder.decode(username));
        	etPwd.setText("");
        	
        }else if(resultCode == 1 && requestCode == 3) { // 绑定帐号返回
        	
        	// BindActivity result: the bound account is saved with an empty password and
        	// remember-password off, then the screen closes reporting success.
        	PrefUtil.saveAll(data.getStringExtra("uname"),data.getStringExtra("uid"),"", false, this);
        	
			LOGIN_VERIFY = LOGIN_VERIFY_SUCCESS;
			finish2();
			
        }else if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the picked image URI, as a string under "picture", to the Tencent SDK's setAvatar.
     */
    private void doSetAvatar(Uri uri){
        Bundle params = new Bundle();
        params.putString("picture", uri.toString());
        mTencent.setAvatar(this, params);
    }

    /**
     * 登录成功时，会回调此方法。可以通过json参数获得openid和access token等信息。 
     */
    class QQLoginListener implements IUiListener{

		@Override
		public void onComplete(JSONObject response) {
			// Blank defaults: if a key is missing, the JSON exception is only logged, and the
			// blanks are still saved and passed on to IsAuthenHJTask.
			String openId = "";
			String accessToken = "";
			String expiresIn = "";
			try {
				openId = response.getString("openid");
				accessToken = response.getString("access_token");
				expiresIn = response.getString("expires_in");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//保存QQ和新浪的token
			PrefUtil.saveToken(openId, accessToken, expiresIn, LoginActivity.this);

			//验证账号是否已绑定
			new IsAuthenHJTask().execute("qq", response.toString(), openId);
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(LoginActivity.this, "qq授权失败" + e.toString(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "qq授权失败", Toast.LENGTH_SHORT).show();
		}	
    }
    
	class SinaLoginListener implements com.weibo.sdk.android.WeiboAuthListener {

		@Override //登录成功
		public void onComplete(Bundle values) {
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			//可以解析values和Error等信息  
			String uid = values.getString("uid");
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");

			// The Weibo reply supplies no openid here, so an empty one is stored beside the token.
			PrefUtil.saveToken("", access_token, expires_in, LoginActivity.this);
			
			// Copies each Bundle entry into a JSON object so the whole authorization reply can go
			// to IsAuthenHJTask and, if the account is unbound, on to BindActivity.
			Set<String> s= values.keySet();
			JSONObject jo = new JSONObject();
			for (Iterator<String> iterator = s.iterator(); iterator.hasNext();) {
			    String key = iterator.next();
			    try {
					jo.put(key, values.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The platform tag "sina" and the Weibo uid select which account is checked for a
			// binding.
			new IsAuthenHJTask().execute("sina", jo.toString(), uid);
			
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "取消", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onError(WeiboDialogError error) {
			Toast.makeText(LoginActivity.this, "error", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onWeiboException(WeiboException exception) {
			Toast.makeText(LoginActivity.this, "exception", Toast.LENGTH_SHORT).show();
		}
	}

	@Override protected void onPause() {
		com.mobclick.android.MobclickAgent.onPause(this);
		mProgressDialog.dismiss();
		UmsAgent.onPause(this);
		super.onPause();
	}
	
	@Override protected void onResume() {
		super.onResume();
		com.mobclick.android.MobclickAgent.onResume(this);
		UmsAgent.onResume(this);
	}
	
	@Override protected void onDestroy() {
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	private void findViews() {
		
		etLoginUsername = (AutoCompleteTextView) findViewById(R.id.etLoginUsername);
        // Suggestions appear after the first typed character.
        etLoginUsername.setThreshold(1);
		etPwd = (EditText) findViewById(R.id.etPwd);
		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnClearPwd = (Button) findViewById(R.id.btnClearPwd);
		btnClearUsername = (Button) findViewById(R.id.btnClear);
		cbRemember_pwd = (CheckBox) findViewById(R.id.login_remember_info);
		// Created here in onCreate, so it exists before any task, onPause or onDestroy shows or
		// dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在登录，请稍候");
		mProgressDialog.setIndeterminate(true);
		
		tvForgetPWD = (TextView) findViewById(R.id.tvForgetPWD);
		SpannableString ss = new SpannableString("忘记密码了？");
		// The span runs from 0 to the text length, so the whole label is the link.
		ss.setSpan(new URLSpan("http://pass.learnsite.example/uc/getpwd", this),0,ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvForgetPWD.setText(ss);
		//必须设置否则不可以链接 
		tvForgetPWD.setMovementMethod(LinkMovementMethod.getInstance());
		
		logQQ = (ImageButton)findViewById(R.id.logQQ);
		logSina = (ImageButton)findViewById(R.id.logSina);
	}
	
	/**
     * 初始化自动提示框
     * */
    public void initAutoComplete(){
    	//获取旧的用户名数据
    	oldAutoCompUserName =  PrefUtil.getAutoCompleteTextStr(this); 

        // A null or empty stored list leaves the field without an adapter, so no suggestions show.
        if (!(oldAutoCompUserName == null || "".equals(oldAutoCompUserName))) {
        	// A single name with no comma becomes a one-element array; otherwise the list is
        	// split, e.g. "u1,u2" gives {"u1","u2"}.
        	if(oldAutoCompUserName.indexOf(",")==-1 ){
        		autoCompUserName = new String[1];
                autoCompUserName[0] = oldAutoCompUserName;
        	}else autoCompUserName = oldAutoCompUserName.split(",");
        	
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,autoCompUserName);
            etLoginUsername.setThreshold(1);
            etLoginUsername.setAdapter(adapter);
        }
    }
    
	private void initTitle(){
		Button back = (Button) findViewById(R.id.lessonlist_back);
		back.setBackgroundDrawable(ButtonSelector.getDrawable(this, R.drawable.go_back,R.drawable.go_back2));
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish2();
			}
		});
	}
	
	private void setListeners() {
		btnRegist.setOnClickListener(btnRegClick);
		btnLogin.setOnClickListener(btnLoginClick);
		
		etLoginUsername.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter, on key release, moves focus to the password field; returning false still
				// lets the event reach the field.
				if(( keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction()==KeyEvent.ACTION_UP)) {
					etPwd.requestFocus();
				}
			return false;
			}
		});
		
		etPwd.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter in the password field runs the same path as tapping the login button.
				if(( keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction()==KeyEvent.ACTION_UP)) {
					btnLogin.performClick();
				}
			return false;
			}
		});
		
		btnClearPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etPwd.setText("");
			}
		});
		
		
		btnClearUsername.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etLoginUsername.setText("");
			}
		});
		
		etLoginUsername.addTextChangedListener(new TextWatcher() {    
            public void onTextChanged(CharSequence s, int start, int before, int count) {      
            }    
            public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
            }    
            public void afterTextChanged(Editable s) {      
            	 // Each clear button shows only while its field has text.
            	 if (s.length() == 0) {
                     btnClearUsername.setVisibility(View.GONE);
                } else {
                     btnClearUsername.setVisibility(View.VISIBLE);
               }
            }   
        });
		
		etPwd.addTextChangedListener(new TextWatcher() {    
            public void onTextChanged(CharSequence s, int start, int before, int count) {      
            }    
            public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
            }    
            public void afterTextChanged(Editable s) {      
            	 if (s.length() == 0) {
                     btnClearPwd.setVisibility(View.GONE);
                } else {
                     btnClearPwd.setVisibility(View.VISIBLE);
               }
            }   
        });
		
		logQQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// A new Tencent instance is made on each click; login reports to QQLoginListener,
				// and the SDK result is also routed through onActivityResult.
				mTencent = Tencent.createInstance(APP_ID, LoginActivity.this);
				mTencent.login(LoginActivity.this, "all", new QQLoginListener());
			}
		});
		
		logSina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				//清除之前的临时cookie，否则无法切换账户登录
				File databasePath = getDatabasePath("webview.db");
				// 如果存在webview.db文件，则表示已经登录过，晴空微博临时cookie
				if (databasePath.exists()) {
				    SQLiteDatabase db = openOrCreateDatabase("webview.db", Context.MODE_PRIVATE, null);
				    // Blanks the host, username and password columns in every row of the password
				    // table in webview.db.
				    db.execSQL("update password set host='',username='' ,password=''");
				    db.close();
				}
				
				mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
				mSsoHandler = new SsoHandler(LoginActivity.this, mWeibo);
				mSsoHandler.authorize(new SinaLoginListener());
			}
		});
	}
	
	
	
	View.OnClickListener btnLoginClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Checks run in this order: network first, then checked(), which also fills username,
			// userpwd and message.
			if(!Check.checkNet(LoginActivity.this)){
				Toast.makeText(LoginActivity.this,"没有连接网络",Toast.LENGTH_SHORT).show();
			}else{
				if(!checked()){
					Toast.makeText(LoginActivity.this,message,Toast.LENGTH_SHORT).show();
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					new LoginTask().execute(username, userpwd);
					//将用户名保存
					PrefUtil.saveAutoCompleteTextStr(oldAutoCompUserName, username, LoginActivity.this);
				}
			}
		}
	};
	
	View.OnClickListener btnReturnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish2();
		}
	};
	
	View.OnClickListener btnRegClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!Check.checkNet(LoginActivity.this)){
				Toast.makeText(LoginActivity.this,"没有连接网络",Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// Request code 1 lets onActivityResult put the registered name into the form.
				startActivityForResult(intent,1);
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the current state through finish2 before the default key handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish2();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	public class LoginTask extends AsyncTask<String,Void,String> {
		@Override protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override protected String doInBackground(String... params) {
			// login() runs off the main thread and also sets LOGIN_VERIFY, which finish2 later
			// reports.
			return login(params[0], params[1]);
		}
		
		@Override protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			// login() returns "0" for a rejected name and password, "-1" for any exception, and
			// otherwise the uid.
			if(String.valueOf(0).equals(result)){
				Toast.makeText(LoginActivity.this, "用户名和密码不匹配",Toast.LENGTH_SHORT).show();
			}else{
				if(String.valueOf(-1).equals(result)){
					Toast.makeText(LoginActivity.this, "网络连接失败",Toast.LENGTH_SHORT).show();
				}else{
					// Any other result, e.g. "12345", is saved as the user id with the typed name,
					// password and remember flag. login() has already set LOGIN_VERIFY to 1, so
					// finish2 reports success.
					PrefUtil.saveAll(username, result,userpwd,cbRemember_pwd.isChecked(),LoginActivity.this);
					Toast.makeText(LoginActivity.this, "登录成功",Toast.LENGTH_SHORT).show();
					finish2();
				}
				
			}
		}
	}
	
	/**
	 * 验证第三方账号是否已绑定，参数依次为平台、授权信息json、第三方用户id
	 * */
	public class IsAuthenHJTask extends AsyncTask<String,Void,Integer>{
		public final int HJ_VERIFY_SUCCESS = 1;
		public final int HJ_VERIFY_FAILED = 0;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible on the main thread.
		 */
		private String uid = "" , uname = "", plat = "", json = "";
		
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			Integer status ;
			try {
				Map<String,String> data = new HashMap<String,String>();
				plat = params[0];
				json = params[1];
				data.put("plat", plat);
				data.put("uid", params[2]);
				// Posts the platform and the third-party uid to ISBIND_URL. The reply is parsed as
				// JSON with "ret" and, when ret is 0, a "data" object holding uid and uname.
				String result = HttpUtil.httpByPost2String(ConstantData.ISBIND_URL, data, null, null);
				System.out.println("##" + result);
				JSONObject root = new JSONObject(result);
				// ret 0 means the account is bound and any other ret means it is not. An exception
				// from the network or from parsing yields 999, which onPostExecute treats as an
				// error.
				if (root.getInt("ret") == 0){
					JSONObject Result = root.getJSONObject("data");	
					uid = String.valueOf(Result.getInt("uid"));
					uname = Result.getString("uname");
					status = HJ_VERIFY_SUCCESS;
				} else {
					status = HJ_VERIFY_FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 999;
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			
			// A bound account is saved with an empty password and remember off. An unbound one
			// goes to BindActivity with request code 3, carrying plat and json, and
			// onActivityResult completes the login when it returns.
			if(result == HJ_VERIFY_SUCCESS){
				PrefUtil.saveAll(uname,uid,"", false, LoginActivity.this);
				LOGIN_VERIFY = LOGIN_VERIFY_SUCCESS;
				finish2();
			} else if (result == HJ_VERIFY_FAILED) {
				
				Intent intent = new Intent(LoginActivity.this, BindActivity.class);
				intent.putExtra("plat", plat); 
				intent.putExtra("json", json);
				startActivityForResult(intent,3);
				
			} else {
				Toast.makeText(LoginActivity.this, "出错，稍后重试" ,Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	/**
	 * 登录
	 * @return 成功时返回uid，验证失败返回"0"，出错返回"-1"
	 */
	public String login(String userName,String originPwd){
		try {
			Map<String,String> data = new HashMap<String,String>();
			data.put("loginname", userName);
			// The password is sent as the output of MD5.myMd5, not as typed.
			data.put("password", MD5.myMd5(originPwd));

			String result = HttpUtil.httpByPost2String(ConstantData.VERIFY_ACCOUNT_URL, data, null, null);
			JSONObject json = new JSONObject(result);
			// A "Success" of 1 returns Result.uid; any other value returns "0"; an exception
			// returns "-1". LOGIN_VERIFY is set on all three paths, and AutoLoginTask relies on
			// that.
			if(json.getInt("Success")==1){
				JSONObject jo = json.getJSONObject("Result");
				result = jo.getString("uid");
				LOGIN_VERIFY = LOGIN_VERIFY_SUCCESS;
			} else {
				LOGIN_VERIFY = LOGIN_VERIFY_FAILED;
				result = String.valueOf(0);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			LOGIN_VERIFY = LOGIN_VERIFY_NO;
			return String.valueOf(-1);
		}
	}
	
	public void finish2(){
		Intent intent = new Intent();
		// LOGIN_VERIFY is copied into the result before finish(), then reset to -1 so the next
		// login or AutoLoginTask starts from "not logged in".
		intent.putExtra("result", LOGIN_VERIFY);
		setResult(1, intent);
		finish();
		LOGIN_VERIFY = LOGIN_VERIFY_NO;
	}
	
	private boolean checked(){
		boolean rs = false;
		// Both fields are trimmed and kept for LoginTask. Checks run in order (empty name, empty
		// password, name length, password length) and stop at the first failure, e.g. a
		// 61-character name sets username_format.
		username = etLoginUsername.getText().toString().trim();
		userpwd = etPwd.getText().toString().trim();
		if ((username==null) || "".equals(username.trim())) {
			message = getString(R.string.username_bank) ;
		} else if ((userpwd==null) || "".equals(userpwd.trim())) {
			message = getString(R.string.userpwd_bank);
		} else {
			if ((username.length() > 60) || (username.length() < 1)) {
				message = getString(R.string.username_format);
			} else if ((userpwd.length() > 60) || (userpwd.length() < 1)) {
				message = getString(R.string.userpwd_format);
			} else {
				rs = true;
			}
		}
		return rs;
	}
	
	/**
	 * 自动登录的后台任务
	 */
	public class AutoLoginTask  extends AsyncTask<Integer,Void,String>{
		private AutoLoginInterface al;
		private Context con;
		
		/**
		 * 自动登录的后台任务
		 * @param con 用于取得本地账户密码信息
		 */
		public AutoLoginTask(AutoLoginInterface al,Context con){
			this.al = al;
			this.con = con;
		}
		
		@Override protected void onPreExecute() { }

		@Override protected String doInBackground(Integer... params) {
			// The Integer is compared as a string, so 1 matches AUTO_LOGIN_NET and 2 matches
			// AUTO_LOGIN_NONET; any other value returns -1.
			if(AUTO_LOGIN_NET.equals(String.valueOf(params[0]))){
				//login成功时返回uid，这里只要验证状态
				login(PrefUtil.getUserName(con),PrefUtil.getPwd(con));
				// login() writes LOGIN_VERIFY as a side effect, and that value is returned as
				// text.
				return String.valueOf(LOGIN_VERIFY);
			}
			else if(AUTO_LOGIN_NONET.equals(String.valueOf(params[0]))){
				// Offline, PrefUtil.isUserIdRight alone decides between 1 and 0, with no network
				// call.
				if(PrefUtil.isUserIdRight(con))
					return String.valueOf(LOGIN_VERIFY_SUCCESS);
				else
					return String.valueOf(LOGIN_VERIFY_FAILED);
			}
			else
				return String.valueOf(LOGIN_VERIFY_NO);
		}
		
		@Override protected void onPostExecute(String result) {
			// Parsed back to an int on the main thread, stored in the shared LOGIN_VERIFY and
			// passed to the caller's AutoLoginInterface.
			LOGIN_VERIFY = Integer.parseInt(result);
			al.autoLoginResult(LOGIN_VERIFY);
		}
	}

}
