/*
 * Launch activity of a book-shelf app. onCreate shows a background-only loading view, stores the
 * screen metrics in ConstantData, loads preferences and the download manager, then starts the Init
 * task and a Statistics task with "open". Init does first-launch work off the UI thread, namely
 * parsing the library XML, saving the books to the database and deleting the old resource folder,
 * and it loads the background map on every launch. It then swaps in the main layout and a
 * GuideView. When the guide completes, InitViewPager builds one shelf fragment and one dot per
 * page, loads the ad bar and, when online, runs CheckUpdate, whose update downloads
 * DownloadNotifyRecevier installs.
 */
package com.hj.bbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.fragment.ContentFragmentPagerAdapter;
import com.hj.bbc.fragment.ShelfFragmentFour;
import com.hj.bbc.fragment.ShelfFragmentSix;
import com.hj.bbc.module.Books;
import com.hj.bbc.module.Content;
import com.hj.bbc.ui.BaseActivity;
import com.hj.bbc.util.AdUtil;
import com.hj.bbc.util.Check;
import com.hj.bbc.util.DateUtil;
import com.hj.bbc.util.FileUtil;
import com.hj.bbc.util.ManifestInfoUtils;
import com.hj.bbc.util.PrefUtil;
import com.hj.bbc.util.UserPreference;
import com.hj.bbc.widget.GuideView;
import com.sellatec.download.DownloadStatus;
import com.sellatec.download.HJDownloadManage;
import com.mobclick.android.MobclickAgent;
import com.wbtech.ums.UmsAgent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * The activity is itself the Context handed to dialogs, database helpers and preferences.
     * AlertDialog and ProgressDialog need an Activity context here.
     */
    private Context mContext = this;

    /**
     * Set by xmlParse and read by saveXml2Db on the same background thread. It stays null on
     * launches that skip the first-open branch.
     */
    private Books books = null;

    ProgressDialog progressDialog = null;

    private RelativeLayout mWelcomeLayout;

    private int width;

    private int height;

    /**
     * Static, so it is shared by every instance. It is true only during the two seconds after a
     * first back press.
     */
    private static Boolean isExit = false;

    private HJDownloadManage mHjDownloadManager;
    /**
     * The same authority string that DownloadNotifyRecevier passes, so both look up download
     * status for one authority.
     */
    private String AUTHORITY = ConstantData.DOWNLOAD_AUTHORITY;
    /**
     * Static, and replaced with a new AdUtil each time loadAd runs.
     */
    public static AdUtil au;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUmsAgentSetting();
        MobclickAgent.onError(this);
        // The bare background stays on screen until Init.onPostExecute sets the real layout.
        setLoadingView();
        initConstantData();
        // Must run before Init executes, because Init.doInBackground reads VALUE_APP_FIRST_OPEN
        // from the loaded preferences.
        UserPreference.loadPreference(mContext);
        initDownloadManager();

        Init init = new Init();
        init.execute();
        new Statistics().execute("open");
    }

    private void initDownloadManager() {
        mHjDownloadManager =
                HJDownloadManage.newInstance(mContext, AUTHORITY);
    }

    private void initUmsAgentSetting() {
        UmsAgent.setBaseURL("http://track.vendor.example/razor/web/index.php?");
        UmsAgent.update(this);
        UmsAgent.onError(this);
        UmsAgent.setDefaultReportPolicy(this, 1);
        UmsAgent.postClientData(this);
    }

    private void setLoadingView() {
        mWelcomeLayout = new RelativeLayout(mContext);
        mWelcomeLayout.setBackgroundResource(R.drawable.about_background);
        setContentView(mWelcomeLayout);
    }

    private void initConstantData() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        ConstantData.width = width;
        ConstantData.height = height;
        // The scale factors compare the screen with a 320x480 base; for example, 480x800 gives
        // WRATE 1.5 and HRATE about 1.67.
        ConstantData.WRATE = width / 320.0f;
        ConstantData.HRATE = height / 480.0f;
        ConstantData.SOURCE = ManifestInfoUtils.getMetaDataFromApplication(mContext);
    }

    public void deleteOldResource() {
        // Resolves to the "bbc" folder inside DOWNLOAD_DIR, since DOWNLOAD_DIR ends in a slash.
        File file = new File(ConstantData.DOWNLOAD_DIR + ConstantData.OLD_RESOURCE_PATH_NAME);
        FileUtil.delete(file);    //删除旧版资源文件夹
    }

    public void getBgDrawable() {
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
        // Runs on Init's background thread on every launch, so the static map is ready before the
        // main layout is inflated.
        ConstantData.bookBgDrawableMap = dbOpenHelper.getBookBgMap(mContext);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so only the back key gets handling
        // here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            exitBy2Click();
        }
        return false;
    }

    /**
     * A first back press sets isExit, shows a toast and schedules a reset after 2000 ms. A second
     * press inside that window finishes the activity and ends the process.
     */
    private void exitBy2Click() {
        Timer tExit;
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
            // Kills the whole process after finish, so nothing in it keeps running.
            System.exit(0);
        }
    }

    private ViewPager mPager;

    /**
     * Called from onGuideViewListener after Init has set activity_main as the content view, which
     * the findViewById calls here depend on.
     */
    public void InitViewPager() {
        mPager = (ViewPager) findViewById(R.id.vPager);
        final RadioGroup dotGroupButton = (RadioGroup) findViewById(R.id.dotGroupButton);
        ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
        // Reloads the preferences so a page type just saved by saveXml2Db is seen.
        UserPreference.loadPreference(mContext);
        int shelfFragmentType = UserPreference.VALUE_BOOK_PAGE_TYPE;
        int pages = 0;
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
        int bookCounts = dbOpenHelper.getBookCounts(mContext);
        // Page counts are ceiling divisions. For example, 13 books with type 1 give (13+5)/6 = 3
        // pages, type 2 gives (13+3)/4 = 4 pages, and 0 books give 0 pages, so no fragments or
        // dots are added.
        switch (shelfFragmentType) {
            case 1:
                pages = (bookCounts + 5) / 6;
                break;
            case 2:
                pages = (bookCounts + 3) / 4;
                break;
            default:
                // 其他类型按每页6本显示，与下面的页面一致
                pages = (bookCounts + 5) / 6;
                break;
        }
        for (int i = 0; i < pages; i++) {
            switch (shelfFragmentType) {
                case 1:
                    ShelfFragmentSix shelfFragmentSix = new ShelfFragmentSix();
                    Bundle bundle = new Bundle();
                    // ShelfFragmentSix gets its page index through arguments, while
                    // ShelfFragmentFour gets it through its constructor.
                    bundle.putInt("pageNumber", i);
                    shelfFragmentSix.setArguments(bundle);
                    fragmentsList.add(shelfFragmentSix);
                    break;
                case 2:
                    fragmentsList.add(new ShelfFragmentFour(i));
                    break;
                default:
                    ShelfFragmentSix shelfFragmentSixDefault = new ShelfFragmentSix();
                    Bundle bundleDefault = new Bundle();
                    bundleDefault.putInt("pageNumber", i);
                    shelfFragmentSixDefault.setArguments(bundleDefault);
                    fragmentsList.add(shelfFragmentSixDefault);
                    break;
            }

            final RadioButton dotButton = new RadioButton(mContext);
            // The id equals the page index, so dotGroupButton.check(0) selects the first dot. The
            // tag carries the same index for the listener.
            dotButton.setId(i);
            dotButton.setLayoutParams(new RadioGroup.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            dotButton.setButtonDrawable(R.drawable.dot_bg);
            dotButton.setText("");
            dotButton.setBackgroundColor(0);
            dotButton.setMaxWidth(20);
            dotButton.setTag(Integer.valueOf(i));
            dotButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView,
                                boolean isChecked) {
                            // Acting only on the newly checked button keeps the unchecked dot from
                            // also moving the pager.
                            if(isChecked){
                                mPager.setCurrentItem(((Integer) dotButton
                                        .getTag()));
                            }
                        }

                    });
            dotGroupButton.addView(dotButton);
            // Runs on each pass, but it always checks id 0, so the first dot ends up selected.
            dotGroupButton.check(0);
        }

        mPager.setAdapter(new ContentFragmentPagerAdapter(
                getSupportFragmentManager(), fragmentsList));
        mPager.setCurrentItem(0);
        // Keeps every shelf page alive as the user swipes, at the cost of holding all of them in
        // memory.
        mPager.setOffscreenPageLimit(pages); // 预加载所有页面
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // The dot at child index position is the one added in loop pass position, so the dots
            // stay in step with swipes.
            public void onPageSelected(int position) {
                ((RadioButton) dotGroupButton.getChildAt(position)).setChecked(true);
            }
        });
        // Must follow setContentView(activity_main) because loadAd looks up views in that layout.
        loadAd();
        // check update status in off thread
        if (Check.checkNet(this)) {
            CheckUpdate check = new CheckUpdate();
            check.execute();
        }
        Log.e("onstart", "onstart");
    }

    private void loadAd() {
        // Kept in a field so that closeAd can hide it later.
        rl_ad = (RelativeLayout) findViewById(R.id.library_ad);
        RelativeLayout rl_ad0 = (RelativeLayout) findViewById(R.id.library_ad0);
        au = new AdUtil(rl_ad, rl_ad0, mContext);
    }

    /**
     * A loading dialog is shown on the UI thread, setup work runs in the background, and the
     * result is ignored. onPostExecute then builds the real UI, so nothing that needs the database
     * runs before it.
     */
    public class Init extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("程序启动中，请稍等…");
            progressDialog.show();
            Log.e("onShow", "onShow");
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The first-launch steps run in order: saveXml2Db needs the books that xmlParse set.
            if (UserPreference.VALUE_APP_FIRST_OPEN) {
                // 第一次启动app时解析xml文件
                xmlParse();
                // 处理完毕，将内容保存至本地数据库
                saveXml2Db();
                deleteOldResource();

                DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
                dbOpenHelper.checkSDCardFile(mContext);

                // Cleared and saved after the first-launch steps, so they run on one launch only.
                UserPreference.VALUE_APP_FIRST_OPEN = false;
                UserPreference.savePreference(mContext);
            }

            // 初始化背景图片
            getBgDrawable();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Log.e("onend", "onend");

            // Inflated only now, so the loading background stays until the background work has
            // finished.
            mMainActivityView = View.inflate(mContext, R.layout.activity_main, null);
            setContentView(mMainActivityView);
            GuideView gv = new GuideView(
                    ((Activity) mContext), mMainActivityView,
                    0);
            // When the guide reports completion, the listener calls InitViewPager.
            gv.setListener(onGuideViewListener);
            gv.init();
        }


    }

    /**
     * Stores today's date as a yyyyMMdd string in preferences and hides the ad bar. It needs
     * loadAd to have run first, since rl_ad is only set there.
     */
    public void closeAd(View v) {
        Date dateNow = new Date();
        String dateStr = DateUtil.getFormatDateString(dateNow, "yyyyMMdd");
        PrefUtil.putAdDate(dateStr, mContext);
        rl_ad.setVisibility(View.GONE);
    }

    private View mMainActivityView;
    public RelativeLayout rl_ad;

    public GuideView.OnGuideViewListener onGuideViewListener = new GuideView.OnGuideViewListener() {

        @Override
        public void onGuideViewCompleted(GuideView gv) {
            InitViewPager();
        }
    };

    public void xmlParse() {
        // library.xml parse
        books = Books.prase(mContext);
    }

    /**
     * Walks book indexes from 0 to the database book count minus 1, parsing each book's content
     * XML and storing it under the same index.
     */
    public void contentParse() {
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
        int bookCounts = dbOpenHelper.getBookCounts(mContext);
        for (int i = 0; i < bookCounts; i++) {
            String contentXmlName = dbOpenHelper.getContentName(i, mContext);
            // book contents parse
            Content content = Content.prase(mContext, contentXmlName);
            saveContentToDb(content, i);
        }
    }

    public void saveContentToDb(Content content, int i) {
        // save contents to local database
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
        dbOpenHelper.insertContent(content, mContext, i);
    }

    public void saveXml2Db() {
        // 将书籍信息保存至本地数据库
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
        dbOpenHelper.insertBooks(books, mContext);
        // The page type saved here is what InitViewPager reads to pick six or four books per page.
        UserPreference.VALUE_BOOK_PAGE_TYPE = Integer.valueOf(books.getPageBookType());
        UserPreference.VALUE_BOOKS_NAME = books.getBooksName();
        UserPreference.savePreference(mContext);
    }

    //下载管理器
    public HJDownloadManage getmDm() {
        return mHjDownloadManager;
    }

    public void setmDm(HJDownloadManage mDm) {
        this.mHjDownloadManager = mDm;
    }

    /**
     * Fetches the update JSON in the background and compares its "ver" with the installed
     * versionCode. When the server reports a newer version, onPostExecute offers to download and
     * install it.
     */
    public class CheckUpdate extends AsyncTask<Void, Void, Integer> {
        String downloadURL = "";
        String desc = "";
        float newVersion;
        float currentVersion;

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = 0;
            URL url = null;
            URI uri = null;
            try {
                url = new URL(ConstantData.CHECK_URL);
                // The multi-argument URI constructor quotes characters that are illegal in a URI,
                // which the plain URL string might contain.
                uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
            } catch (MalformedURLException e) { /*ignore*/ } catch (URISyntaxException e) { /*ignore*/
            }
            HttpGet get = new HttpGet(uri);
            String strResult = "";
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Only the connection setup is limited to 3 seconds; reading the response has no
                // timeout set here.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpResponse httpResponse = httpClient.execute(get);
                // Any status other than 200 leaves strResult empty, so the JSON parse below fails
                // and result stays 0.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    strResult = EntityUtils.toString(httpResponse.getEntity());
                }
                httpClient.getConnectionManager().shutdown();
                PackageManager pm = getPackageManager();
                // The integer versionCode is widened to a float so that it can be compared with
                // the server's "ver".
                currentVersion = pm.getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }

            //解析JSON
            try {
                JSONObject checkUpdate = new JSONObject(strResult);
                newVersion = Float.parseFloat(checkUpdate.getString("ver"));
                downloadURL = checkUpdate.getString("url");
                desc = checkUpdate.getString("desc");
                // Reached only when "ver", "url" and "desc" are all present and "ver" parses as a
                // float.
                result = 1;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 0) return;
            // For example, a server "ver" of "12" against versionCode 11 shows the dialog, while a
            // "ver" of "11" returns silently.
            if (newVersion <= currentVersion) return;


            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(getResources().getString(R.string.findNewVersion));
            if (desc != null && !desc.trim().equals(""))
                alertDialog.setMessage(desc);
            alertDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String path = "";
                    // With an SD card the download path is relative, "HJApp/<app name>"; without
                    // one it is an absolute path under the download cache directory.
                    if (Check.checkSDcard()) {
                        path = "HJApp/" + getResources().getString(R.string.app_name);
                    } else {
                        path = Environment.getDownloadCacheDirectory().getPath() + "/" + getResources().getString(R.string.app_name);
                    }
                    // The uid carries the float's text, so version 12 gives "UPDATE12.0". Its
                    // "UPDATE" prefix is what DownloadNotifyRecevier checks before launching the
                    // installer.
                    String uId = "UPDATE" + newVersion;
                    DownloadStatus.Status status = getmDm().getStatusByUid(uId);
                    // If this version was already downloaded and its file still exists, the
                    // installer opens at once. Otherwise the file is downloaded again, and the
                    // receiver installs it when it completes.
                    if (status != null && status.mStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        File file = new File(status.mFileName);
                        if (file.exists()) {
                            Intent tempIntent = new Intent(Intent.ACTION_VIEW);
                            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tempIntent.setDataAndType(Uri.fromFile(new File(status.mFileName)),
                                    "application/vnd.android.package-archive");
                            mContext.startActivity(tempIntent);
                        } else {
                            getmDm().startDownload(uId
                                    , downloadURL
                                    , path
                                    , true
                                    , MainActivity.this.getResources().getString(R.string.app_name) + "更新程序");
                        }
                    } else {
                        MainActivity.this.getmDm().startDownload(uId
                                , downloadURL
                                , path
                                , true

                                , MainActivity.this.getResources().getString(R.string.app_name) + "更新程序");
                    }
                }
            });

            alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            super.onPostExecute(result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent and UmsAgent are paused here and resumed in onResume, so each visible
        // period of the activity is reported.
        MobclickAgent.onPause(this);
        UmsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        UmsAgent.onResume(this);
    }
}
