/*
 * Stores an int per download uid in the private "Download" preferences, for subclasses that supply
 * init. getBinder returns -1 when the uid has no entry. setBinder overwrites any earlier value for
 * the same uid, and removeBinder deletes it.
 */
package com.sellatec.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public abstract class DownloadBinder {
	protected abstract void init();
	
	protected Context mContext;
	public DownloadBinder(Context c) {
		mContext = c;
	}
	
	protected void setBinder(String uid, int thread) {
		SharedPreferences sp = mContext.getSharedPreferences("Download", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(uid, thread);
		commit(edit);
	}
	
	private void commit(SharedPreferences.Editor edit) {
        // apply writes to disk in the background and only exists from API 9; older systems fall
        // back to the blocking commit.
        if (Build.VERSION.SDK_INT >= 9) {     
        	edit.apply();  
        }else{           
        	edit.commit();  
        } 
	}
	
	protected int getBinder(String uid) {
		SharedPreferences sp = mContext.getSharedPreferences("Download", Context.MODE_PRIVATE);
		return sp.getInt(uid, -1);
	}
	
	protected void removeBinder(String uid)  {
		SharedPreferences sp = mContext.getSharedPreferences("Download", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove(uid);
		commit(edit);
		
	}
}
