/*
 * Wraps Apache HttpClient for one-shot GET and POST requests that return the response body as
 * bytes or text, and adds a login call, a network-type check and a bitmap decoder. Each request
 * method builds a fresh client through getDefaultHttpClient, runs one request, then in finally
 * calls abortConnection to abort the request and shut down that client's connection manager, so no
 * client outlives a call. Failures print a stack trace and come back as a null result. checkNet
 * records in the static IS_CMWAP flag whether the mobile network reports "cmwap", and
 * getDefaultHttpClient reads that flag when it builds each client, so checkNet must run first for
 * requests to use the proxy.
 */
package com.hj.bbc.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtil {
    private static final String CHARSET = "UTF-8";
	/**
	 * Shared mutable flag, written only by checkNet and read by getDefaultHttpClient; a change
	 * affects only clients built after it.
	 */
	public static  boolean IS_CMWAP= false;
	private final static String CMWAP_HOST ="10.0.0.172";
	private final static int CMWAP_PORT = 80;

    
	/**
	 * A null or empty url returns null without any request, and any failure during the request
	 * also yields null.
	 */
	public static byte[] httpByGet2Bytes(String url,String paramsCharset){
    	byte[] result = null;
    	if(null==url || "".equals(url)){return result;} 
    	HttpClient httpClient=null;
    	HttpGet get = null;
    	try {
    		 httpClient= getDefaultHttpClient();
    		 get =new HttpGet(url);
    		 HttpResponse response= httpClient.execute(get);
    		 result = EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
            abortConnection(get, httpClient);
        }
    	return result;
    }
   
    /**
     * Works like the plain GET but first appends the map, form-encoded, to the query string; a
     * null or empty map leaves url unchanged.
     */
    public static byte[] httpByGet2Bytes(String url,Map<String, String> params,String paramsCharset){
    	byte[] result = null;
    	if(null==url || "".equals(url)){return result;} 
    	HttpClient httpClient=null;
    	HttpGet get = null;
    	try {
    		List<NameValuePair> list= getParamsList(params);
    		if(null!=list && list.size()>0){
    			// Only a null paramsCharset falls back to UTF-8 here; an empty one is passed on to
    			// the encoder as given.
    			String strParams = URLEncodedUtils.format(list,((null==paramsCharset) ? CHARSET : paramsCharset));
    			// Example: with params {k=v}, "a" becomes "a?k=v", "a?" becomes "a?k=v" and
    			// "a?x=1" becomes "a?x=1&k=v".
    			if(url.indexOf("?")<0){url=url+"?"+strParams;}
    			else{  url=url+(url.endsWith("?")?"":"&")+strParams;}
    		}
    		 httpClient=getDefaultHttpClient();
    		 get =new HttpGet(url);
    		 HttpResponse response= httpClient.execute(get);
    		 result = EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			abortConnection(get, httpClient);
        }
    	return result;
    }
    
    
    public static String httpByGet2String(String url,String paramsCharset,String resultCharset){
    	String result = null;
    	if(null==url || "".equals(url)){return result;} 
    	HttpClient httpClient=null;
    	HttpGet get = null;
    	try {
    		 httpClient= getDefaultHttpClient();
    		 get =new HttpGet(url);
    		 HttpResponse response= httpClient.execute(get);
    		 // A null or empty resultCharset decodes the body as UTF-8.
    		 if(null!=resultCharset && !"".equals(resultCharset))
    		 result = EntityUtils.toString(response.getEntity(),resultCharset);
    		 else result = EntityUtils.toString(response.getEntity(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
            abortConnection(get, httpClient);
        }
    	return result;
    }
    
    /**
     * Text version of the GET with parameters: the query is built exactly as in the byte version,
     * and decoding follows httpByGet2String.
     */
    public static String httpByGet2String(String url,Map<String, String> params,String paramsCharset,String resultCharset){
    	String result = null;
    	if(null==url || "".equals(url)){return result;} 
    	HttpClient httpClient=null;
    	HttpGet get = null;
    	try {
    		List<NameValuePair> list= getParamsList(params);
    		if(null!=list && list.size()>0){
    			String strParams = URLEncodedUtils.format(list,((null==paramsCharset) ? CHARSET : paramsCharset));
    			if(url.indexOf("?")<0){url=url+"?"+strParams;}
    			else{  url=url+(url.endsWith("?")?"":"&")+strParams;}
    		}
    		 httpClient=getDefaultHttpClient();
    		 get =new HttpGet(url);
    		 HttpResponse response= httpClient.execute(get);
    		 if(null!=resultCharset && !"".equals(resultCharset))
    			  result = EntityUtils.toString(response.getEntity(),resultCharset);
    		 else result = EntityUtils.toString(response.getEntity(),"UTF-8");
    		 
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
            abortConnection(get, httpClient);
             }
    	return result;
    }
    
    /**
     * Sends the map as a URL-encoded form body. A null map sends an empty form, because
     * getParamsList never returns null. A null or empty paramsCharset means UTF-8.
     */
    public static byte[] httpByPost2Bytes(String url,Map<String, String> params,String paramsCharset){
    	byte[] result=null;
    	if(null==url || "".equals(url)) return result;
    	HttpClient  httpClient=null;
    	HttpPost post=null;
    	try {
			httpClient= getDefaultHttpClient();
			post= new HttpPost(url);
			UrlEncodedFormEntity formEnt=null;
			
			if(null!=paramsCharset&&!"".equals(paramsCharset)){
				formEnt= new UrlEncodedFormEntity(getParamsList(params),paramsCharset);
			}
			else formEnt = new UrlEncodedFormEntity(getParamsList(params),"UTF-8");
			
		    post.setEntity(formEnt);
		    HttpResponse response = httpClient.execute(post);
		    result= EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
            abortConnection(post, httpClient);
             }
    	
    	return result;
    }
    
    /**
     * Text version of httpByPost2Bytes. The form charset and the response charset each fall back
     * to UTF-8 when null or empty.
     */
    public static String httpByPost2String(String url,Map<String, String> params,String paramsCharset,String resultCharset){
    	String result=null;
    	if(null==url || "".equals(url)) return result;
    	HttpClient  httpClient=null;
    	HttpPost post=null;
    	try {
			httpClient= getDefaultHttpClient();
			post= new HttpPost(url);
			UrlEncodedFormEntity formEnt=null; 
			if(null!=paramsCharset&&!"".equals(paramsCharset)){
				formEnt= new UrlEncodedFormEntity(getParamsList(params),paramsCharset);
			}
			else formEnt= new UrlEncodedFormEntity(getParamsList(params),"UTF-8");
		    post.setEntity(formEnt);
		    HttpResponse response = httpClient.execute(post);
		    if(null!=resultCharset && !"".equals(resultCharset)){
		    	result= EntityUtils.toString(response.getEntity(),resultCharset);
		    }else{ result= EntityUtils.toString(response.getEntity(),"UTF-8");}
		    
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
            abortConnection(post, httpClient);
        }
    	return result;
    }
    
    /**
     * Posts loginname and the MD5.myMd5 value of the password, then parses the reply as JSON.
     * Returns Result.uid only when Success is 1 and uid is non-empty; every other outcome,
     * including any exception while posting or parsing, returns the empty string.
     */
    public static String login(String userName,String originPwd){
		try {
			Map<String, String> map=new HashMap<String, String>();
        	map.put("loginname", userName);
        	map.put("password", MD5.myMd5(originPwd));
        	String rs=  HttpUtil.httpByPost2String("https://pass.login-service.example/signup/api/login.aspx", map,null,null);
        	JSONObject json= new JSONObject(rs);
        	if(json.getInt("Success")==1){
        		String result=json.getJSONObject("Result").getString("uid");
        		if(!"".equals(result)){
        			return  result;
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		return "";
	}
    
    
    public static void main(String[] args) {
    	login(null,null);
	}
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both the buffer and
     * the caller's stream, so the caller must not use inStream afterwards.
     */
    public static byte[] readStream(InputStream inStream) throws Exception{   
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
        byte[] buffer = new byte[1024];   
        int len = -1;   
        while( (len=inStream.read(buffer)) != -1){   
            outStream.write(buffer, 0, len);   
        }   
        byte[] data = outStream.toByteArray();   
        outStream.close();   
        inStream.close();   
        return data;   
   }
    
    /**
     * Never returns null: a null or empty map gives an empty list. Pair order follows the map's
     * iteration order.
     */
    public static List<NameValuePair> getParamsList(Map<String, String> paramsMap){
    	List<NameValuePair> params=new ArrayList<NameValuePair>();
    	if(null==paramsMap || paramsMap.size()==0 )return params;
    	Iterator<Entry<String, String>> it = paramsMap.entrySet().iterator();  
    	Map.Entry<String, String> entry;
    	while(it.hasNext()){    
    		entry =it.next();
    		params.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
    	 }    
    	return params;
    }
    
    /**
     * Returns null for a null or empty map. Otherwise it UTF-8-encodes each key and value as
     * "k=v&" and cuts the last '&'; for example {a=1, b="x y"} gives "a=1&b=x+y", though the pair
     * order depends on the map.
     */
    public static String getParamsString(Map<String, String> paramsMap){
    	
    	String params=null;
    	if(null==paramsMap || paramsMap.size()==0 )return params;
    	StringBuffer sb = new StringBuffer();
    	Iterator<Entry<String, String>> it = paramsMap.entrySet().iterator();  
    	Map.Entry<String, String> entry;
    	while(it.hasNext()){    
    		entry =it.next();
    		try {
				sb.append(URLEncoder.encode(entry.getKey(),"UTF-8")+"="+URLEncoder.encode(entry.getValue(),"UTF-8")+"&");
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		
    	 }
    	params=sb.toString();
    	params= params.substring(0,params.length()-1);
    	return params;
    }
    
    /**
     * Ignores exceptions from both steps so that cleanup inside a finally block never throws.
     * Shutting down the manager releases the sockets of this per-call client.
     */
    private static void abortConnection(final HttpRequestBase request, final HttpClient httpclient) {
        if (request != null) {
            try {
            	request.abort();
            } catch (final Exception ignore) {
            }
        }
        if (httpclient != null) {
            try {
            	httpclient.getConnectionManager().shutdown();
            } catch (final Exception ignore) {
            }
        }
    }
    
    
    
   /**
    * Returns 0 when there is no manager, no connected network or an exception; 2 for a mobile
    * network whose extra info is "cmwap"; 3 for any other mobile network; and 1 for WIFI or any
    * other connected type. Only code 2 sets IS_CMWAP to true.
    */
   public static int checkNet(Context context) {
	   int result=1;
	   try {
		   ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	       if(cm!=null){                          
	    	   NetworkInfo info = cm.getActiveNetworkInfo();
	    	  if(null!=info && info.isConnected()){
		    	   // WIFI keeps the default result of 1 and turns the proxy flag off.
		    	   if (info.getTypeName().equalsIgnoreCase("WIFI")) {   
		    		   IS_CMWAP=false;   
		    	   }else if(info.getTypeName().equalsIgnoreCase("MOBILE")) {
			    	   String  eInfo = info.getExtraInfo();
			    	   if(eInfo!=null&&eInfo.equals("cmwap")){
			    		   IS_CMWAP=true; 
			    		   result=2;
			    	   }else{
			    		   IS_CMWAP=false;
			    		   result=3;
			    	   }
		    	   }else{
		    		   IS_CMWAP=false;
		    	   }
	    	  } else{result=0;IS_CMWAP=false;}
	       }else result=0;
		} catch (Exception e) {
			e.printStackTrace();
			IS_CMWAP=false;
			result=0;
		}
		return result;
    }
   
    /**
     * Each client gets 20-second connect and read timeouts, an 8192-byte socket buffer, automatic
     * redirects and a fixed desktop-browser user agent.
     */
    private static DefaultHttpClient getDefaultHttpClient(){
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 20000); 
    	HttpConnectionParams.setSoTimeout(httpParameters, 20000); 
    	HttpConnectionParams.setSocketBufferSize(httpParameters, 8192); 
    	HttpClientParams.setRedirecting(httpParameters, true); 
    	String userAgent="Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
    	HttpProtocolParams.setUserAgent(httpParameters, userAgent); 
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// The flag is read only at build time, so a client built before checkNet changes it keeps
		// its old routing.
		if(IS_CMWAP){
			HttpHost proxy = new HttpHost(CMWAP_HOST,CMWAP_PORT); 
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy); 
		 }
		return httpClient;
    }
    
    /**
     * Returns null for null bytes; otherwise decodes the whole array, with opts when given.
     */
    public static Bitmap getPicFromBytes(byte[] bytes, 
                 BitmapFactory.Options opts) { 
    	Bitmap bit=null;
    	if (bytes != null) { 
    		if (opts != null) {
    			bit=  BitmapFactory.decodeByteArray(bytes, 0, bytes.length, 
                            opts); 
    		} else { 
    			bit = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); 
    		} 
    		
    	} 
    	return bit;
    } 
    
}
