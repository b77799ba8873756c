/*
 * Shows one article of a book as swipeable pages with an audio player, and moves between the
 * articles of a topic list. onCreate reads the book and topic from the intent into the shared
 * ConstantData.position, and InitFragment then loads the Article off the main thread. On success
 * it builds the Player through initPlayer and setData, and it rebuilds the ViewPager pages and
 * their title tabs. Previous, next and play mode 1 move ConstantData.position with wrap-around and
 * rerun InitFragment with mIsAutoPlay set, so the new article starts playing once its pages are
 * built. Saving settings rebuilds the pages through a static listener registered on
 * SettingActivity.
 */
package com.hj.bbc.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.fragment.BilingualFragment;
import com.hj.bbc.fragment.ContentFragmentPagerAdapter;
import com.hj.bbc.fragment.ExamFragment;
import com.hj.bbc.fragment.HtmlFragment;
import com.hj.bbc.fragment.TextFragment;
import com.hj.bbc.module.Article;
import com.hj.bbc.module.XmlFragment;
import com.hj.bbc.util.ButtonSelector;
import com.hj.bbc.util.Player;
import com.hj.bbc.util.UserPreference;
import com.mobclick.android.MobclickAgent;
import com.wbtech.ums.UmsAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 内容详细
 */
public class ContentActivity extends BaseActivity implements View.OnClickListener {

	ContentFragmentPagerAdapter mPagerAdapter;
	private Context mContext = this;
	/**
	 * Book whose database rows and article files are read; it is fixed for the activity's life.
	 */
	private int mBookId;
	/**
	 * 1-based position of the last article that loaded; a failed load restores
	 * ConstantData.position to it.
	 */
	private int mTopicId;
	/**
	 * Topic id of the list's first entry; adding position minus one gives the id for a 1-based
	 * position.
	 */
	private int mTopicFirstId;
	/**
	 * Number of topics, the bound that previous and next wrap around.
	 */
	private int mTopicSize;

	private Article mArticle;

	private Button mCancelButton;
	private Button mNextButton;
	private Button mBackButton;
	private Button mBtnContentBack;
	private Button mBtnSetting;
	private TextView mTvTopicListTitle;
	private ImageButton mBtnPlay;
	private LinearLayout mFragmentTitleLy;

	private RelativeLayout mContentPlayerNormalRl;// 控制播放状态的布局集合
	private RelativeLayout mContentPlayerCompleteRl;// 控制播放下一篇的布局集合
	private RelativeLayout mContentPlayerRelativeLayout;// 标题下布局集合
	TextView tvTitle;

	private TextView mCurrentTimeTv;// 当前时间
	private TextView mTotalTimeTv;// 总时间

	ProgressDialog mProgressDialog;

	/**
	 * Mirrors the play button: true while the pause icon is shown, so one tap pauses and the next
	 * plays.
	 */
	private boolean mIsPlaying = false;
	private int mFragmentsNum;
	/**
	 * Index of the selected page; it is also the view id of its title tab. It is not reset on
	 * article reloads, so the pager reopens at the same index.
	 */
	private int mCurrentFragment = 0;

	private SeekBar mSeekBar;
	/**
	 * 播放时间
	 */
	private String[] mCurrentTimes;
	public Player mPlayer;
	
	/**
	 * 标记：如果是设置保存。那么就不重新创建PagerAdapter
	 */
	private boolean mIsSaveSetting = false;
	
	/**
	 * 是否立即开始播放。true，播放。false，暂停
	 */
	private boolean mIsAutoPlay = false;
	/**
	 * 音频标记，只有一个音频时宽度设为0
	 */
	private TextView mPlayTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_content);
		findViews();
		showPlayUI();
		setListeners();
		// getIntentData must run before setArticleTitle, which reads the ConstantData.position it
		// sets.
		getIntentData();
		setArticleTitle();
		// The article is read in the background; the player and the pages are built only in
		// onPostExecute.
		InitFragment init = new InitFragment();
		init.execute();
	}

	private void findViews() {
		mContentPlayerRelativeLayout = (RelativeLayout) findViewById(R.id.contentPlayerRelativeLayout);
		mContentPlayerCompleteRl = (RelativeLayout) findViewById(R.id.contentPlayerCompleteRl);
		mContentPlayerNormalRl = (RelativeLayout) findViewById(R.id.contentPlayerNormalRl);
		mCancelButton = (Button) findViewById(R.id.buttonCancel);
		mNextButton = (Button) findViewById(R.id.buttonNext);
		mBackButton = (Button) findViewById(R.id.buttonBack);
		mTvTopicListTitle = (TextView) findViewById(R.id.tvTopicListTitle);
		mBtnSetting = (Button) findViewById(R.id.btnContentFontSetting);
		mBtnContentBack = (Button) findViewById(R.id.btnContentBack);
		mFragmentTitleLy = (LinearLayout) findViewById(R.id.fragmentTitleLy);
		mBtnPlay = (ImageButton) findViewById(R.id.imageButtonPlay);
		mSeekBar = (SeekBar) findViewById(R.id.seekBarPlay);
		mCurrentTimeTv = (TextView) findViewById(R.id.tvPlayCurrentTime);
		mTotalTimeTv = (TextView) findViewById(R.id.tvPlayTotalTime);
		mPlayTag = (TextView) findViewById(R.id.tvPlayTag);
	}

	private void setListeners() {
		SettingActivity.setmIonSettingSaveListener(mIonSettingSaveListener);
		mBtnContentBack.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// progress here is the field filled in onProgressChanged, already in milliseconds,
				// not the bar position.
				mPlayer.mediaplayer.seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (mPlayer != null && mPlayer.mediaplayer != null) {
					// Converts the bar position to milliseconds on every change, whether it comes
					// from the user or the player: with a 180000 ms track and max 100, position 25
					// gives 45000. Nothing is stored while there is no player.
					this.progress = mPlayer.mediaplayer.getDuration()
							* progress / seekBar.getMax();
				}
			}
		});
	}

	private void showPlayUI() {
		mContentPlayerNormalRl.setVisibility(View.VISIBLE);// 初始时要不要显示
															// 那个布局的标记
		mContentPlayerCompleteRl.setVisibility(View.GONE);
	}

	private void getIntentData() {
		Intent intent = getIntent();
		// The launching intent must carry these extras; a missing int reads as 0.
		mBookId = intent.getExtras().getInt("bookId");
		mTopicId = intent.getExtras().getInt("topicId");

		// mTopicId是mTopicFirstId的一个偏移量
		mTopicFirstId = intent.getExtras().getInt("firstTopicId");
		mTopicSize = intent.getExtras().getInt("topicSize");
		// Later navigation moves ConstantData.position; mTopicId follows it once the article has
		// loaded. The current topic lives in shared static state.
		ConstantData.position = mTopicId;
	}

	private void setArticleTitle() {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		// Topic ids are consecutive from mTopicFirstId and position is 1-based: first id 40 at
		// position 3 gives id 42.
		String title = dbOpenHelper.getTopicName(mTopicFirstId
				+ ConstantData.position - 1, mContext);
		mTvTopicListTitle.setText(title);
	}

	/**
	 * 初始化ContentFragment ViewPager
	 */
	public void initFragmentViewPager() {

		ViewPager mPager = (ViewPager) findViewById(R.id.vContentPager);
		ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		// Pages come from the database rows for this book and the current position.
		List<XmlFragment> fragments = dbOpenHelper.getFragments(mBookId,
				ConstantData.position, mContext);

		int pages = fragments.size();
		// One title tab per page; the array is rebuilt on each reload, and the old tabs are
		// removed from the strip below.
		tvFragmentTitle = new TextView[pages];
		mFragmentTitleLy.setOrientation(LinearLayout.HORIZONTAL);
		mFragmentTitleLy.removeAllViews();

		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < pages; i++) {
			XmlFragment xmlFragment = fragments.get(i);
			String fragmentType = xmlFragment.getFragmentType();
			tvTitle = new TextView(this);
			// Tabs share the screen width evenly, so 720 across 3 pages gives 240 each.
			tvTitle.setWidth(ConstantData.width / pages);
			tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			tvTitle.setTextColor(Color.WHITE);
			// Types map to page classes: text and any unknown type give TextFragment, htm, lrc and
			// file give HtmlFragment, and bilingual and exam get their own classes.
			if (fragmentType.equals("text")) {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new TextFragment(xmlFragment, mArticle, i));
			} else if (fragmentType.equals("htm")) {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new HtmlFragment(xmlFragment, mArticle, i));
			} else if (fragmentType.equals("bilingual")) {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new BilingualFragment(xmlFragment, mArticle,
						i));
			} else if (fragmentType.equals("lrc")) {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new HtmlFragment(xmlFragment, mArticle, i));
			} else if (fragmentType.equals("exam")) {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new ExamFragment(xmlFragment, mArticle, i));
			} else if (fragmentType.equals("file")) {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new HtmlFragment(xmlFragment, mArticle, i));
			} else {
				addFragmentTitle(xmlFragment, i);
				fragmentsList.add(new TextFragment(xmlFragment, mArticle, i));
			}
		}
		
		// An article change swaps the page list into the existing adapter and refreshes the list
		// title. The first load and a settings save build a new adapter, and the save flag is
		// cleared here.
		if (mPagerAdapter != null && !mIsSaveSetting) {
			mPagerAdapter.setFragmentsList(fm, fragmentsList);
			setArticleTitle();
		} else {
			mPagerAdapter = new ContentFragmentPagerAdapter(fm, fragmentsList);
			mIsSaveSetting = false;
		}
		

		mPager.setAdapter(mPagerAdapter);
		mPagerAdapter.notifyDataSetChanged(); // 更新数据
		mPager.setCurrentItem(mCurrentFragment); // 设置当前Fragment
		// The limit equals the page count, so every page stays built while the user swipes.
		mPager.setOffscreenPageLimit(pages);
		setFragmentTitleBgAndColor();

		for (int k = 0; k < tvFragmentTitle.length; k++) {
			final int index = k;
			// index captures k, so each tab selects its own page.
			tvFragmentTitle[k].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentFragment = index;
					mPager.setCurrentItem(mCurrentFragment);
				}
			});
		}

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				mCurrentFragment = arg0;
				setFragmentTitleBgAndColor();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Set only by alertArticle. The player is rebuilt and started and the button shows pause.
		// The flag then clears, so a later rebuild from settings does not autoplay.
		if (mIsAutoPlay) {
			resetMp3Player();
			if (!mIsPlaying && mPlayer != null) {
				mPlayer.play();
				mBtnPlay.setBackgroundDrawable(ButtonSelector.getDrawable(
						mContext, R.drawable.pause, R.drawable.pause2));
				mIsPlaying = true;
			}
			mIsAutoPlay = false;
		}
	}

	private void resetMp3Player() {
		// Hides the finished panel left by play mode 0 and shows the normal controls before a
		// fresh player is built.
		mContentPlayerCompleteRl.setVisibility(View.GONE);
		mContentPlayerRelativeLayout.setVisibility(View.VISIBLE);
		mContentPlayerNormalRl.setVisibility(View.VISIBLE);
		setData();
	}

	TextView[] tvFragmentTitle;

	private void addFragmentTitle(XmlFragment xmlFragment, int i) {
		// The view id is the page index, which setFragmentTitleBgAndColor compares with
		// mCurrentFragment; tvTitle must already hold the new tab for index i.
		tvTitle.setId(i);// 用于记录当前选中的控件
		tvFragmentTitle[i] = tvTitle;
		tvTitle.setText(xmlFragment.getFragmentTitle());
		mFragmentTitleLy.addView(tvTitle);
	}

	private void setFragmentTitleBgAndColor() {
		for (int j = 0; j < tvFragmentTitle.length; j++) {
			// Only the tab whose id equals the selected index gets the highlighted background and
			// black text.
			if (tvFragmentTitle[j].getId() == mCurrentFragment) {
				tvFragmentTitle[j]
						.setBackgroundResource(R.drawable.content_button_back);
				tvFragmentTitle[j].setTextColor(Color.BLACK);
			} else {
				tvFragmentTitle[j].setBackgroundResource(0);
				tvFragmentTitle[j].setTextColor(Color.WHITE);
			}
		}
	}

	private void initPlayer() {
		// One time string per text block of the article.
		mFragmentsNum = mArticle.getTexts().length;
		mCurrentTimes = new String[mFragmentsNum];
		setData();
	}

	private void initControl() {

		// 播放时间各个数值为 00:00
		for (int i = 0; i < mCurrentTimes.length; i++) {
			mCurrentTimes[i] = "00:00";
		}
		// With at most one audio, the tag gets width 0 so it takes no room.
		if(ConstantData.audioNum <= 1){
			mPlayTag.setWidth(0);
		}
	}

	/**
	 * 给Mp3URL初始化
	 */
	private void setData() {
		String mp3Url = null;
		String temp = null;
		int mp3UrlLength = mArticle.getMp3urls().length;
		// The last non-empty URL wins. If all are empty, mp3Url stays null and the player gets no
		// file.
		for (int i = 0; i < mp3UrlLength; i++) {
			temp = mArticle.getMp3urls()[i];
			if (!TextUtils.isEmpty(temp)) {
				mp3Url = temp;
			}
		}
		
		// Any previous player is stopped and the button reset to the play icon before a new player
		// replaces it.
		if (mPlayer != null) {
			mPlayer.stopmusic();
			mIsPlaying = false;
			mBtnPlay.setBackgroundDrawable(ButtonSelector.getDrawable(mContext,
					R.drawable.play, R.drawable.play2));
		}
		mPlayer = null;
		// The new Player is tied to the seek bar and to this activity.
		mPlayer = new Player(mSeekBar);
		mPlayer.setContentActivity(getContentActivity());
		if (mp3Url != null) {
			mPlayer.setMp3url(mp3Url);
		}
		// The player and seek bar start at zero and the time labels are reset; the player gets
		// these calls even when no URL was set.
		mPlayer.mediaplayer.seekTo(0);
		mSeekBar.setProgress(0);
		mPlayer.setTotalTime();
		initControl();
		mCurrentTimeTv.setText("00:00");
	}

	/**
	 * 设置当前播放时间
	 */
	public void setCurrentTime(int position) {

		// 计算分钟
		String min = (position / (1000) / 60 < 10 ? "0" : "") + (position / (1000) / 60);
		StringBuilder sec = new StringBuilder("");
		// 计算秒数
		if (position / (1000) % 60 < 10) {
			sec.append("0" + position / (1000) % 60);
		} else {
			sec.append(position / (1000) % 60);
		}
		mCurrentTimeTv.setText(min + ":" + sec);

		mCurrentTimeTv.invalidate();
	}

	private ContentActivity getContentActivity() {
		return this;
	}

	/**
	 * 设置总时间
	 */
	public void setTotalTime(String totalTime) {
		mTotalTimeTv.setText(totalTime);
		mTotalTimeTv.invalidate();
	}

	public SettingActivity.IonSettingSaveListener mIonSettingSaveListener = new SettingActivity.IonSettingSaveListener() {

		@Override
		public void onSettingSave() {
			// Registered in setListeners, so a save in SettingActivity rebuilds this activity's
			// pages.
			reSetting();
		}

	};

	public void reSetting() {
		// The flag makes initFragmentViewPager build a fresh adapter, which then clears it.
		mIsSaveSetting = true;
		initFragmentViewPager();
	}

	public void showPlayNextButtons() {
		// Mode 0 shows the finished panel, mode 1 goes to the next article and wraps after
		// mTopicSize to 1, and mode 2 restarts the current track from zero; other values do
		// nothing.
		switch (UserPreference.VALUE_SETTING_PLAY_MODE) {
		case 0:
			mContentPlayerNormalRl.setVisibility(View.GONE);
			mContentPlayerCompleteRl.setVisibility(View.VISIBLE);
			mIsPlaying = false;
			break;

		case 1:
			// 播放下一篇
			ConstantData.position++;
			if (ConstantData.position > mTopicSize) {
				ConstantData.position = 1;
			}
			alertArticle();

			break;
		case 2:
			// 循声播放
			if (mPlayer != null) {
				mPlayer.pause();
				mIsPlaying = false;
				mPlayer.mediaplayer.seekTo(0);
				mSeekBar.setProgress(0);
				mIsPlaying = true;
				mPlayer.play();
				mBtnPlay.setBackgroundDrawable(ButtonSelector.getDrawable(
						mContext, R.drawable.pause, R.drawable.pause2));
			}

			break;
		}
	}

	private void alertArticle() {// 一切换文章就重新初始化Player
		// 设置"播放下一篇"
		mIsAutoPlay = true;

		InitFragment initFragment = new InitFragment();
		initFragment.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnContentBack:
			// The back button releases the player before closing.
			if (mPlayer != null) {
				mPlayer.stopmusic();
			}
			mPlayer = null;
			finish();
			break;
		case R.id.btnContentFontSetting:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.buttonCancel:
			// Replay from the finished panel: return to the normal controls and start the track
			// from zero.
			mContentPlayerNormalRl.setVisibility(View.VISIBLE);
			mContentPlayerCompleteRl.setVisibility(View.GONE);
			if (mPlayer != null) {
				mPlayer.mediaplayer.seekTo(0);
				mSeekBar.setProgress(0);
				mCurrentTimeTv.setText("00:00");
				if (!mIsPlaying) {
					mPlayer.play();
					mIsPlaying = true;
					mBtnPlay.setBackgroundDrawable(ButtonSelector.getDrawable(
							mContext, R.drawable.pause, R.drawable.pause2));
				}
			}
			break;
		case R.id.buttonBack:
			ConstantData.position--;
			// Going back from the first topic wraps to the last: position 1 becomes 0, then
			// mTopicSize.
			if (ConstantData.position < 1) {
				ConstantData.position = mTopicSize;
			}
			alertArticle();
			break;
		case R.id.buttonNext:
			// 播放下一篇
			ConstantData.position++;
			// Wraps when position passes mTopicSize, the same bound as going back from 1.
			if (ConstantData.position > mTopicSize) {
				ConstantData.position = 1;
			}
			alertArticle();
			break;
		}
	}

	/**
	 * 重写按键监听事件，按返回键时释放音频资源
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key releases the player; the key is still passed on, so the default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPlayer != null) {
				mPlayer.stopmusic();
			}
			mPlayer = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads the article for ConstantData.position off the main thread and shows a progress dialog
	 * meanwhile.
	 */
	public class InitFragment extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("课文加载中，请稍候…");
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// On an IO failure, mArticle keeps the previous article, or stays null on first
				// load, and onPostExecute is told by the result.
				mArticle = new Article(mContext, mBookId, ConstantData.position);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			// null means success; -1 means the article could not be read.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != null) {
				// 课文读不出: 提示, 仍停在已显示的课文上; 首次加载则没有课文可显示, 关闭
				mProgressDialog.dismiss();
				Toast.makeText(mContext, "课文加载失败", Toast.LENGTH_SHORT).show();
				// Position returns to the last loaded article, so the next navigation starts from
				// it.
				ConstantData.position = mTopicId;
				mIsAutoPlay = false;
				if (mArticle == null) {
					finish();
				}
				return;
			}
			// The position now names the loaded article. initPlayer must run before
			// initFragmentViewPager, whose pages and autoplay path use the article and the time
			// array.
			mTopicId = ConstantData.position;
			initPlayer();
			initFragmentViewPager();
			mProgressDialog.dismiss();
			// The play button listener is replaced on each load; it toggles pause and play on
			// whichever player is current.
			mBtnPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mIsPlaying) {
						v.setBackgroundDrawable(ButtonSelector.getDrawable(
								mContext, R.drawable.play, R.drawable.play2));
						mPlayer.pause();
						mIsPlaying = false;
					} else {
						v.setBackgroundDrawable(ButtonSelector.getDrawable(
								mContext, R.drawable.pause, R.drawable.pause2));
						mPlayer.play();
						mIsPlaying = true;
					}
				}
			});

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports pause and resume to the two analytics libraries.
		MobclickAgent.onPause(this);
		UmsAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		UmsAgent.onResume(this);
	}

	/**
	 * 界面被系统销毁(如旋转)时释放音频, 否则旧的播放器在后台继续播放
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.stopmusic();
		}
	}
}
