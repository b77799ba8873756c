/*
 * Shows one text segment of an article: index mWhichfragment into mArticle.getTexts(), drawn with
 * the stored text size, line spacing and an asset font. onCreateView reads those settings from
 * UserPreference, finds the text view and then calls setData.
 */
package com.hj.bbc.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hj.bbc.R;
import com.hj.bbc.module.Article;
import com.hj.bbc.module.XmlFragment;
import com.hj.bbc.util.UserPreference;

public class TextFragment extends BaseFragment {
	TextView tvContentFrame;
	Article mArticle;
	int mWhichfragment;
	XmlFragment mXmlFragment;
	/**
	 * Both defaults are overwritten by the UserPreference values in onCreateView.
	 */
	private int mTextSize = 18;//字体大小
	private int mLineSpacing = 7; //行间距大小
	int mBookId;
	int mTopicId;
	/**
	 * The article and fragment index come only through this constructor. After the no-argument
	 * constructor (system re-creation) mArticle is null: the page stays empty until ContentActivity
	 * reloads the article and replaces it.
	 */
	public TextFragment(XmlFragment mXmlFragment,Article mArticle,int mWhichfragment)
	{
		this.mXmlFragment=mXmlFragment;
		this.mArticle=mArticle;
		this.mWhichfragment=mWhichfragment;		
	}
	public TextFragment()
	{
		
	}
	/**
	 * 设置数据到视图中
	 */
	private void setData()
	{
		// With the no-argument constructor, mArticle is null and nothing is set.
		if(tvContentFrame!=null && mArticle!=null){
			tvContentFrame.setTextSize(mTextSize);
			// The spacing is added in pixels with a multiplier of 1.0; for example, 7 adds 7 px
			// between lines.
			tvContentFrame.setLineSpacing(mLineSpacing, 1.0f);
			tvContentFrame.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "font/micross.ttf"));
			// mWhichfragment must be a valid index into getTexts(), or this throws.
			tvContentFrame.setText(mArticle.getTexts()[mWhichfragment]);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceSstate) {
		mTextSize=UserPreference.VALUE_SETTING_TEXTSIZE;
		mLineSpacing=UserPreference.VALUE_SETTING_SPACING;
		View view = inflater.inflate(R.layout.activity_fragment, container,false);
		tvContentFrame = (TextView) view.findViewById(R.id.tvContentFrame);
		// setData runs only after tvContentFrame is found, because it needs that view.
		setData();
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
