// Stand-in for the Umeng ad (exchange) SDK's view manager: no network; shows one plain
// placeholder ad and then, posted on the main looper, tells the data service's
// initializeListener that one ad was received.
package com.umeng.xp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.xp.controller.ExchangeDataService;

public class ExchangeViewManager {
    private final Context context;
    private final ExchangeDataService dataService;

    public ExchangeViewManager(Context context, ExchangeDataService dataService) {
        this.context = context;
        this.dataService = dataService;
    }

    /** Banner: the placeholder goes into the given parent, behind what it already holds. */
    public void addView(ViewGroup parent, int viewType, String[] keywords) {
        parent.addView(placeholder(), 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        answer(viewType);
    }

    /** List of apps (no parent): the placeholder is shown in a dialog. */
    public void addView(int viewType, View anchor, Drawable[] drawables) {
        new AlertDialog.Builder(context).setView(placeholder()).show();
        answer(viewType);
    }

    private TextView placeholder() {
        TextView ad = new TextView(context);
        ad.setText("广告");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
        return ad;
    }

    private void answer(final int viewType) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (dataService.initializeListener != null) {
                    dataService.initializeListener.onStartRequestData(viewType);
                    dataService.initializeListener.onReceived(1);
                }
            }
        });
    }
}
