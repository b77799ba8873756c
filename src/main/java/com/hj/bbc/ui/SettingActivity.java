/*
 * A dialog-sized screen for editing text size, line spacing and play mode. onCreate loads the
 * stored values from UserPreference's static fields into the views, and the seek bar and radio
 * listeners then update three working fields. Only Save copies these back to UserPreference,
 * persists them and notifies the static save listener. Cancel discards the working values, and
 * Restore Default only refills the views without saving.
 */
package com.hj.bbc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.util.UserPreference;
import com.mobclick.android.MobclickAgent;
import com.wbtech.ums.UmsAgent;

public class SettingActivity extends Activity implements  View.OnClickListener,SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {

		private TextView mTvTextSize;
		private TextView mTvLineSpacing;
		private Button mBtnSave;
		private Button mBtnRestoreDefault;
		private Button mBtnCancel;
		private SeekBar mSeekBarTextSize;
		private SeekBar mSeekBarLineSpacing;
		private int mTextSize;
		private int mLineSpacing;
		private int mPlayMode;
		private RadioGroup mRgPlayMode;
		private RadioButton mBtnManualSelect;
		private RadioButton mBtnOrderPlay;
		private RadioButton mBtnSingleCycle;
		/**
		 * Static, so one listener is shared by every instance and outlives the activity that set
		 * it.
		 */
		private static IonSettingSaveListener mIonSettingSaveListener;

		public interface IonSettingSaveListener {
			void onSettingSave();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			MobclickAgent.onError(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.copyactivity_setting);
			
			setWindowSize();
			findViews();
			// Must run before loadSetting so the static fields hold the stored values.
			UserPreference.loadPreference(this);
			loadSetting(UserPreference.VALUE_SETTING_TEXTSIZE, UserPreference.VALUE_SETTING_SPACING,
					UserPreference.VALUE_SETTING_PLAY_MODE);
			// Registered after loadSetting, so the first setProgress and setChecked calls do not
			// reach this activity's listeners.
			setListeners();
		}

		/**
		 * The seek bars use ten steps per unit, and text size is offset by 10: size 18 gives
		 * progress 80, and spacing 7 gives 70. The preview text is drawn five units smaller than
		 * the chosen size, so 18 shows at 13. Any play mode outside 0 to 2 checks Manual Select in
		 * the view.
		 */
		private void loadSetting(int textSize, int lineSpacing, int playModel) {
			mTvTextSize.setText(getResources().getString(R.string.size)
					+ textSize);
			mTvTextSize.setTextSize(textSize - 5);
			mTvLineSpacing.setText(getResources().getString(R.string.lineSpacing)
					+ lineSpacing);
			mSeekBarTextSize.setProgress((textSize - 10) * 10);
			mSeekBarLineSpacing.setProgress(lineSpacing * 10);
			switch (playModel) {
			case 0:
				mBtnManualSelect.setChecked(true);
				break;

			case 1:
				mBtnOrderPlay.setChecked(true);
				break;

			case 2:
				mBtnSingleCycle.setChecked(true);
				break;
			default:
				mBtnManualSelect.setChecked(true);
				break;
			}
			// Assigned last because, once listeners are set, setProgress and setChecked can call
			// back and overwrite these fields. This keeps the passed values, even an out-of-range
			// play mode.
			mTextSize = textSize;
			mLineSpacing = lineSpacing;
			mPlayMode = playModel;
		}

		private void setWindowSize() {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Takes 80% of the width and 60% of the height recorded in ConstantData.
			lp.width = (int) (ConstantData.width * 0.8);
			lp.height = (int) (ConstantData.height * 0.6);
			getWindow().setAttributes(lp);
		}

		private void findViews() {
			mTvTextSize = (TextView) findViewById(R.id.textsize);
			mTvLineSpacing = (TextView) findViewById(R.id.linespacing);
			mSeekBarTextSize = (SeekBar) findViewById(R.id.textsize_seekbar);
			mSeekBarLineSpacing = (SeekBar) findViewById(R.id.linespacing_seekbar);
			mRgPlayMode = (RadioGroup) findViewById(R.id.radioGroupPlayMode);
			mBtnManualSelect = (RadioButton) findViewById(R.id.radioButtonManualSelect);
			mBtnOrderPlay = (RadioButton) findViewById(R.id.radioButtonOrderPlay);
			mBtnSingleCycle = (RadioButton) findViewById(R.id.radioButtonSingleCycle);
			mBtnSave= (Button) findViewById(R.id.setting_sure);
			mBtnRestoreDefault= (Button) findViewById(R.id.setting_default);
			mBtnCancel = (Button) findViewById(R.id.setting_cancel);
		}

		private void setListeners() {
			mBtnCancel.setOnClickListener(this);
			mBtnSave.setOnClickListener(this);
			mBtnRestoreDefault.setOnClickListener(this);
			mRgPlayMode.setOnCheckedChangeListener(this);
			mSeekBarTextSize.setOnSeekBarChangeListener(this);
			mSeekBarLineSpacing.setOnSeekBarChangeListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_default:
				// Defaults are text size 18, line spacing 7 and play mode 0; nothing is saved
				// until Save is pressed.
				loadSetting(18, 7, 0);
				break;
			case R.id.setting_sure:
				saveSetting();
				break;

			case R.id.setting_cancel:
				finish();
				break;

			default:
				break;
			}
		}

		private void saveSetting() {
			UserPreference.VALUE_SETTING_TEXTSIZE = mTextSize;
			UserPreference.VALUE_SETTING_SPACING = mLineSpacing;
			UserPreference.VALUE_SETTING_PLAY_MODE = mPlayMode;
			// The listener runs after the values are persisted, so it can read the new values; the
			// screen closes either way.
			UserPreference.savePreference(this);
			if(mIonSettingSaveListener!=null){
				mIonSettingSaveListener.onSettingSave();
			}
			finish();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar == mSeekBarTextSize) {
				// Inverts loadSetting's mapping with integer division: progress 85 gives 85/10+10
				// = 18, so the size changes once every ten steps.
				mTextSize = progress / 10 + 10;
				mTvTextSize.setText(getResources().getString(R.string.size)
						+ mTextSize);
				mTvTextSize.setTextSize(mTextSize - 5);
				mTvTextSize.invalidate();
			}
			if (seekBar == mSeekBarLineSpacing) {
				// Line spacing is the progress divided by ten, truncated, so progress 79 gives 7.
				mLineSpacing = progress / 10;
				mTvLineSpacing.setText(getResources().getString(
						R.string.lineSpacing)
						+ mLineSpacing);
				mTvLineSpacing.invalidate();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps each radio button to the play mode codes that loadSetting reads: 0 is manual, 1
			// is order and 2 is single cycle.
			switch (checkedId) {
			case R.id.radioButtonManualSelect:
				mPlayMode = 0;
				break;
			case R.id.radioButtonOrderPlay:
				mPlayMode = 1;
				break;
			case R.id.radioButtonSingleCycle:
				mPlayMode = 2;
				break;
			default:
				break;
			}
		}

		/**
		 * An instance getter for the static field, so it returns whichever listener was registered
		 * last.
		 */
		public IonSettingSaveListener getmIonSettingSaveListener() {
			return mIonSettingSaveListener;
		}

		public static void setmIonSettingSaveListener(IonSettingSaveListener mIonSettingSaveListener) {
			SettingActivity.mIonSettingSaveListener = mIonSettingSaveListener;
		}
		
		@Override
		protected void onPause() {
			super.onPause();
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
