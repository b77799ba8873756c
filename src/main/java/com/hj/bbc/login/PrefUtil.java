/*
 * Keeps login state in one private SharedPreferences file, opened on first use and cached in a
 * static field, which is why every method calls getSpf first. It stores the user name and id, the
 * password, openId and access token passed through AES.encryptHexStr, and MD5.myMd5 check values
 * under autoLogId and autoLogId2. isUserIdRight recomputes those check values to confirm that the
 * stored credentials still belong together. Getters return an empty string when a value is missing
 * or cannot be decrypted.
 */
package com.hj.bbc.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

public class PrefUtil {
	private static SharedPreferences spf=null;
	/**
	 * Only the first caller's context opens the file; later calls reuse the cached instance and
	 * ignore their context.
	 */
	private static void getSpf(Context context) {
		if(spf==null)spf=context.getSharedPreferences("hj_login_pre", Context.MODE_PRIVATE);
		
	}
	//保存登录名自动补全列表(逗号分隔,忽略大小写去重)
	public static void saveAutoCompleteTextStr(String oldStr,String newStr,Context context) {
		getSpf(context);
		Editor editor= spf.edit();
		StringBuffer oldAutoStr= new StringBuffer(oldStr==null?"":oldStr);
		
		// An empty old list is replaced by newStr alone.
		if(oldStr==null||"".equals(oldStr)){
			editor.putString("autoCompLogin", newStr);
			editor.commit();
		}else{
			// With several entries, duplicates are checked against the stored list, while the
			// appended result is built from oldStr, so callers should pass the stored list as
			// oldStr. Example: stored "a,B" and new "b" causes no write.
			if(oldAutoStr.indexOf(",")!=-1){
				String [] oldAutoStrArr=getAutoCompleteTextStr(context).split(",");
				boolean flag=true;
				for (String autoStr : oldAutoStrArr) {
					if(autoStr.equalsIgnoreCase(newStr)){
						flag= false;
						break;
					}
				}
				if(flag){ 
					oldAutoStr.append(",").append(newStr);
					editor.putString("autoCompLogin", oldAutoStr.toString());
					editor.commit();
		    	}
			}else if(!oldAutoStr.toString().equalsIgnoreCase(newStr)){
				oldAutoStr.append(",").append(newStr);
				editor.putString("autoCompLogin", oldAutoStr.toString());
				editor.commit();
			}
		}
		
	}
	
	public static String getAutoCompleteTextStr(Context context){
		getSpf(context);
		return spf.getString("autoCompLogin", "");
	}
	
	
	public static void saveAll(String userName,String userID,String userPwd,boolean isRem,Context context ) {
		getSpf(context);
		Editor editor= spf.edit();
		editor.putString("userName", userName);
		editor.putString("userID", userID);
		
		// The password and autoLogId, which is MD5.myMd5 of userID plus the plain password, are
		// kept only when isRem is set, the password is non-empty and encryption succeeds.
		// Otherwise both are blanked, so the first check in isUserIdRight cannot match.
		if(isRem){
			if(null != userPwd&&!"".equals(userPwd)){
				try {
					editor.putString("userPwd",AES.encryptHexStr(userPwd, "AES_KEY_PLACEHLD"));
					editor.putString("autoLogId", MD5.myMd5(userID+userPwd));
				} catch (Exception e) {
					editor.putString("userPwd", "");
					editor.putString("autoLogId", "");
				}
				
			}else{
				editor.putString("userPwd", "");
				editor.putString("autoLogId", "");
			}
		}else{
			editor.putString("userPwd", "");
			editor.putString("autoLogId", "");
		}
		editor.putBoolean("isRem", isRem);
		editor.commit();
		
	}

    public static String getUserName(Context context ){
		getSpf(context);
		return  spf.getString("userName", "");
	}
	
	public static String getUserId(Context context){
		getSpf(context);
		return  spf.getString("userID", "");
	}
	
	public static String  getPwd(Context context){
		getSpf(context);
		String encodePwd=spf.getString("userPwd", "");
		String decodePwd="";
		if(!"".equals(encodePwd)){
			try {
				decodePwd=AES.decryptHexStr(encodePwd, "AES_KEY_PLACEHLD");
			} catch (Exception e) {
				decodePwd="";
			}
		}
		return decodePwd;
	}
	
	public static boolean getIsRem(Context context ){
		getSpf(context);
		// Returns true when isRem was never saved.
		return  spf.getBoolean("isRem", true);
	}
	
	
	public static boolean isUserIdRight(Context context){
		getSpf(context);
		boolean result=true;
		try {
			// Passes when any of three checks match: id plus password against autoLogId, or id
			// plus openId or id plus access token against autoLogId2. Missing keys default to
			// "-1", and any exception gives false.
			if((MD5.myMd5(getUserId(context)+getPwd(context)).equals(spf.getString("autoLogId", "-1"))
				||MD5.myMd5(getUserId(context)+getOpenId(context)).equals(spf.getString("autoLogId2", "-1"))
				||MD5.myMd5(getUserId(context)+getAccessToken(context)).equals( spf.getString("autoLogId2", "-1")))){
			}else result = false;
		} catch (Exception e) {
			result=false;
		}
	return result;
	}
	
	
	
	public static void saveToken(String openId, String token ,String expireIn, Context context ){
		getSpf(context);
		Editor editor= spf.edit();
		editor.putString("expiresIn", expireIn);
		// Saves the current time in epoch seconds next to expiresIn, matching the arguments of
		// IsTokenExpired.expiredOrNot.
		editor.putLong("expiresInTime", new Date().getTime()/1000L);
		
		if(openId!=null && !"".equals(openId)){
			try {
				editor.putString("openId", AES.encryptHexStr(openId, "AES_KEY_PLACEHLD"));
			} catch (Exception e) {
				editor.putString("openId", "");
			}
		}else{
			editor.putString("openId", "");
		}
		
		
		if(token!=null && !"".equals(token)){
			try {
				editor.putString("accessToken", AES.encryptHexStr(token, "AES_KEY_PLACEHLD"));
			} catch (Exception e) {
				editor.putString("accessToken", "");
			}
		}else{
			editor.putString("accessToken", "");
		}
		
		editor.commit();
		
	}
	
	public static String getOpenId(Context context ){
		getSpf(context);
		
		String encodeOpenId=spf.getString("openId", ""); 
		String decodeOpenId="";
		if(!"".equals(encodeOpenId)){
			try {
				decodeOpenId=AES.decryptHexStr(encodeOpenId, "AES_KEY_PLACEHLD");
			} catch (Exception e) {
				decodeOpenId="";
			}
		}
		return decodeOpenId;
	}
	
	
	public static String  getAccessToken(Context context){
		getSpf(context);
		String encodeAccToken=spf.getString("accessToken", ""); 
		String decodeAccToken="";
		if(!"".equals(encodeAccToken)){
			try {
				decodeAccToken=AES.decryptHexStr(encodeAccToken, "AES_KEY_PLACEHLD");
			} catch (Exception e) {
				decodeAccToken="";
			}
		}
		return decodeAccToken;
	}
	
	/**
	 * Stores the check value that isUserIdRight compares against id plus openId or id plus access
	 * token; if either input is missing, the value is blanked.
	 */
	public static void saveAutoLogId2(String userId,String token,Context context) {
		getSpf(context);
		Editor editor= spf.edit();
		if(null != userId&&!"".equals(userId)&&token!=null&&!"".equals(token)){
			try {
				editor.putString("autoLogId2", MD5.myMd5(userId+token));
			} catch (Exception e) {
				editor.putString("autoLogId2", "");
			}
		}else editor.putString("autoLogId2", "");
		editor.commit();
	}
	
	/**
	 * Blanks the credential and token strings but leaves isRem, expiresInTime and the autocomplete
	 * list as they are.
	 */
	public static void 	clearUserInfo(Context context){
		getSpf(context);
		Editor editor= spf.edit();
		editor.putString("userName", "");
		editor.putString("userID", "");
		editor.putString("userPwd", "");
		editor.putString("autoLogId", "");
		editor.putString("autoLogId2", "");
		editor.putString("openId", ""); 
		editor.putString("accessToken", "");
		editor.putString("expiresIn","");
		editor.putString("nickname", "");
		editor.commit();
	}
	
}
