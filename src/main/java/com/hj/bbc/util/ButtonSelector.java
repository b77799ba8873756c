/*
 * Builds a two-state button background from two drawable resource ids.
 */
package com.hj.bbc.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;

public class ButtonSelector {

	/** 按下时显示 pressed, 其余时候显示 normal */
	public static StateListDrawable getDrawable(Context context, int normal, int pressed) {
		Resources res = context.getResources();
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(pressed));
		// The empty state set matches every state, and StateListDrawable uses the first entry that
		// matches. That is why the pressed entry has to be added first.
		drawable.addState(new int[] {}, res.getDrawable(normal));
		return drawable;
	}
}
