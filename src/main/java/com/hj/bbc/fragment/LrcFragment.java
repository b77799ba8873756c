/*
 * Shows one of an article's plain texts, chosen by the index given to the constructor, in a
 * TextView whose size and line spacing come from UserPreference when the view is built; with no
 * article the view stays empty.
 */
package com.hj.bbc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hj.bbc.R;
import com.hj.bbc.module.Article;
import com.hj.bbc.module.XmlFragment;
import com.hj.bbc.util.UserPreference;

public class LrcFragment extends BaseFragment {
	XmlFragment mXmlFragment;
	Article mArticle;
	int mWhichfragment;
	TextView tvContentFrame;
	private int mTextSize;
	private int mLineSpacing;
	int mTopicId;
	int mBookId;

	/**
	 * An instance made through the empty constructor has a null article and shows nothing.
	 */
	public LrcFragment() {
	}

	public LrcFragment(XmlFragment xmlFragment, Article article,
			int whichFragment) {
		mXmlFragment = xmlFragment;
		mArticle = article;
		mWhichfragment = whichFragment;
	}

	private void setData() {
		tvContentFrame.setTextSize(mTextSize);
		tvContentFrame.setLineSpacing(mLineSpacing, 1.0f);
		// mWhichfragment must be a valid index into getTexts(), or this throws.
		tvContentFrame.setText(mArticle.getTexts()[mWhichfragment]);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceSstate) {
		// Read when the view is built, so a new view picks up the settings UserPreference holds at
		// that moment.
		mTextSize = UserPreference.VALUE_SETTING_TEXTSIZE;
		mLineSpacing = UserPreference.VALUE_SETTING_SPACING;
		View view = inflater.inflate(R.layout.activity_fragment, container,
				false);
		tvContentFrame = (TextView) view.findViewById(R.id.tvContentFrame);
		if (mArticle != null) {
			setData();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
