/*
 * Classifies a token by seconds elapsed since timeGetToken against expiredIn; a null, empty or "0"
 * lifetime means it never expires.
 */
package com.hj.bbc.login;

import java.util.Calendar;

public class IsTokenExpired {
    /**
     * Token状态检测  1 为正常 -1 为过期 0为永不过期
     */
    public static int expiredOrNot(long timeGetToken,String expiredIn){
		Calendar calendar = Calendar.getInstance();
		long timeNow = calendar.getTimeInMillis()/1000; 
		long timeExpire=(null ==expiredIn || "".equals(expiredIn))?0:Long.parseLong(expiredIn);
		if(timeExpire==0){
			return 0;
		}else{
			if(timeNow-timeGetToken>=timeExpire){
				return -1;
			}
			else{
				return 1;
			}
		}
	}
}
