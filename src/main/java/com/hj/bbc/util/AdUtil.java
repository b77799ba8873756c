/*
 * Sizes an ad container and its inner layout as a strip centered at the bottom of its parent,
 * scaled by ConstantData.WRATE, then has an ExchangeViewManager add a view of type 6 to the
 * container. When ad data arrives, the listener shows the container only if viewType is positive
 * and the ad date stored by PrefUtil is not today's. A non-positive viewType hides it.
 */
package com.hj.bbc.util;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.hj.bbc.ConstantData;
import com.umeng.xp.common.ExchangeConstants;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.controller.XpListenersCenter;
import com.umeng.xp.view.ExchangeViewManager;

import java.util.Date;

public class AdUtil {
	
	private Context mContext;
	
	public AdUtil(final RelativeLayout parent,RelativeLayout rl_ad,Context context) {
		
		mContext = context;
		
		int lp_width = (int)(308 * ConstantData.WRATE);
		// Height is one sixth of the width: with WRATE 1.0 the width is 308 and the height is
		// (int) 51.33 = 51.
		int lp_height = (int)(0.16666667f * lp_width);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lp_width, lp_height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.setMargins(0, 0, 0, 0);
		// Both layouts get the same size and rules, each in its own params object: RelativeLayout
		// keeps a child's computed position in its params.
		parent.setLayoutParams(lp);
		rl_ad.setLayoutParams(new RelativeLayout.LayoutParams(lp));
		
		
		ExchangeDataService dataService = new ExchangeDataService();
		dataService.autofill = 0 ;  
		ExchangeConstants.TIPS_DOWNLOAD = true;
		ExchangeViewManager  mAdManager   =  new  ExchangeViewManager(context, dataService);
		mAdManager.addView(parent,  6, new String[0]);
		
		dataService.initializeListener = new XpListenersCenter.InitializeListener() {
			
			@Override
			public void onStartRequestData(int viewType) {
			}
			
			@Override
			public void onReceived(int viewType) {
				// show the ad only if it has not been shown today
				if(viewType > 0){
					// When an ad arrives but was already shown today, visibility is left as it
					// was.
					if(!isToday()){
						parent.setVisibility(View.VISIBLE);
					}
				}else{
					parent.setVisibility(View.GONE);
				}
			}
		};
		
	}
	
	/**
	 * True when the stored ad date string equals today's date formatted as yyyyMMdd, so both must
	 * use that same format.
	 */
	public boolean isToday(){
		String todayDateString = DateUtil.getFormatDateString(new Date(), "yyyyMMdd");
		return PrefUtil.getAdDate(mContext).equals(todayDateString);
	}

}
