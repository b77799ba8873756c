/*
 * Shows a swipeable guide built from the images in the "guide" assets folder, then switches the
 * activity to a caller-supplied layout. init picks the path from type. With 0 the guide shows once
 * per app version, tracked by a versionCode-suffixed flag in the "Guide" preferences. With 1 it
 * shows every time. With 2, or when the folder is empty, it is skipped. InitImageView and
 * InitViewPager must run after the guide layout is inflated into view. Each page's close button,
 * and the skip paths, set nextView as content and notify the listener.
 */
package com.hj.bbc.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.hj.bbc.R;
import com.hj.bbc.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuideView {
    /**
     * Root of the inflated guide layout; it stays null when the guide is skipped.
     */
    public View view;
    private int offset = 0;
    /**
     * Never assigned in this class, so it keeps its default of 0 in the offset calculation.
     */
    private int bmpW;
    private ImageView cursor;
    private ViewPager mPager;
    private Activity activity;
    private List<View> listViews;
    private View nextView;

    //0,每个版本第一次打开显示 1,每次都显示 2,不显示
    private String spn = "ifStart";
    private int type = 0;

    private String[] guidePics;
    private OnGuideViewListener listener;

    public OnGuideViewListener getListener() {
        return listener;
    }

    public void setListener(OnGuideViewListener listener) {
        this.listener = listener;
    }

    //activity 承载引导页，nextView 为引导结束后显示的布局
    public GuideView(Activity activity, View nextView, int typeTmp) {
       this.activity = activity;
       this.nextView = nextView;
       this.type = typeTmp;
    }

    public void init() {
        try {
            guidePics = activity.getResources().getAssets().list("guide");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty guide folder forces the skip path, so no empty pager is ever shown.
        if (guidePics.length == 0) {
            type = 2;
        }

        if (type == 0) {
            PackageInfo info;
            try {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // If the lookup throws, the key stays as the bare prefix without a version.
                spn += info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SharedPreferences sp = activity.getSharedPreferences("Guide", Context.MODE_PRIVATE);
            // The false default means a key never written counts as "guide not yet shown".
            boolean ifStart = sp.getBoolean(spn, false);

            if (!ifStart) {
                LayoutInflater mInflater = activity.getLayoutInflater();
                view = mInflater.inflate(R.layout.guide_main, null);

                InitImageView();
                InitViewPager();
                //显示大图
                activity.setContentView(view);
                // The flag is saved as soon as the guide is displayed, not when it is closed, so
                // leaving the guide without tapping close still hides it for this version.
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(spn, true);
                edit.commit();
            } else {
            	activity.setContentView(nextView);
                next();
            }
        } else if (type == 1) {
            LayoutInflater mInflater = activity.getLayoutInflater();
            view = mInflater.inflate(R.layout.guide_main, null);

            InitImageView();
            InitViewPager();
            activity.setContentView(view);
            // Here the listener is notified right after the guide is displayed, and again whenever
            // a close button is tapped.
            next();
        } else {
            activity.setContentView(nextView);
            next();
        }
    }
    private void next() {
        if (listener != null) {
            listener.onGuideViewCompleted(this);
        } 
    }

    /**
     * Lists the assets again and builds one page per file, in the order list returns them. Each
     * page has the image as its background and a close button sharing one listener.
     */
    private void InitViewPager() {
        listViews = new ArrayList<View>();
        LayoutInflater mInflater = activity.getLayoutInflater();
        // Relies on view having been inflated by init before this call.
        mPager = (ViewPager) view.findViewById(R.id.vPager);

        String assetsFileName[] = null;
        CloseGuideViewListener closeL = new CloseGuideViewListener();

        try {
            assetsFileName = activity.getResources().getAssets().list("guide");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < assetsFileName.length; i++) {
            Bitmap bmpTmp = FileUtil.getImageFromAssetsFile("guide/" + assetsFileName[i], activity);
            Drawable drawable = new BitmapDrawable(bmpTmp);
            View view1 = mInflater.inflate(R.layout.guide_lay1, null);
            view1.setBackgroundDrawable(drawable);
            view1.findViewById(R.id.btnClose1).setOnClickListener(closeL);

            listViews.add(view1);
        }

        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);
    }

    private void InitImageView() {
        cursor = (ImageView) view.findViewById(R.id.cursor);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;

        // With a 1080-pixel-wide screen and bmpW at 0, offset = (360 - 0) / 2 = 180, centring the
        // cursor in the left third.
        offset = (screenW / 3 - bmpW) / 2;
        // imgView自带move坐标到0,0；需要移到屏幕左三分之一的中间
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);

        // 将平移矩阵赋给图像
        cursor.setImageMatrix(matrix);
    }

    /**
     * Both branches do the same thing: replace the guide with nextView and notify the listener.
     */
    class CloseGuideViewListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (type == 1) {
            	activity.setContentView(nextView);
                next();
            } else {
            	activity.setContentView(nextView);
                next();
            }
        }
    }

    /**
     * Serves the pre-built page views; each view is also its own page key, which is why
     * isViewFromObject compares identity.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no pager state, and restoreState correspondingly does nothing.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    /**
     * Callback fired by next() once the activity shows nextView or the guide has been displayed.
     */
    public interface OnGuideViewListener {
        void onGuideViewCompleted(GuideView v);
    }
}
