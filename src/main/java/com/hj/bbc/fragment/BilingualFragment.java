/*
 * Shows one of an article's bilingual texts in a single TextView, sized and spaced from the user's
 * settings, with every other segment drawn smaller and green. onCreateView reads the settings,
 * inflates the layout and, only when an article is present, calls setData, which hands the chosen
 * text to setColor for styling.
 */
package com.hj.bbc.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hj.bbc.R;
import com.hj.bbc.module.Article;
import com.hj.bbc.module.XmlFragment;
import com.hj.bbc.util.Check;
import com.hj.bbc.util.SpannableStringUtil;
import com.hj.bbc.util.UserPreference;

public class BilingualFragment extends BaseFragment {
	TextView tvContentFrame;
	XmlFragment mXmlFragment;
	Article mArticle;
	int mWhichfragment;
	private int mTextSize;
	private int mLineSpacing;

	public BilingualFragment() {
	}

	/**
	 * The fields set here are not kept in a Bundle, so an instance re-created through the empty
	 * constructor has a null article and shows nothing until ContentActivity reloads the article
	 * and replaces it.
	 */
	public BilingualFragment(XmlFragment xmlFragment, Article article,
			int whichFragment) {
		mXmlFragment = xmlFragment;
		mArticle = article;
		mWhichfragment = whichFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read when the view is built rather than in the constructor, so each new view uses
		// whatever values UserPreference holds at that moment.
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

	private void setData() {
		// mWhichfragment must be a valid index into the article's bilingual texts.
		setColor(tvContentFrame, mArticle.getShuanyus()[mWhichfragment].toString());
		// The size is taken in sp; the spacing is added in pixels to each line, while the 1.0
		// multiplier keeps the font's own line height.
		tvContentFrame.setTextSize(mTextSize);
		tvContentFrame.setLineSpacing(mLineSpacing, 1.0f);
	}

	/***** 隔段将换行之间的文本设为较小的绿色字体 ****/
	private void setColor(TextView tv, String temp) {
		// Starting at 1 makes the first search begin at index 3; toc stays -1 until a closing
		// position is found, and both values are printed if styling fails.
		int fromc = 1;
		int toc = -1;
		try {
			SpannableStringBuilder word = SpannableStringUtil
					.string2SpanStr(temp.replace("◎", "[h2]◎[/h2]"));

			while (true) {
				// Each pass takes two positions from indexOfNextNL and styles the range between
				// them; setting fromc to toc makes the next search begin two past that range, so
				// the following range is left plain.
				fromc = Check.indexOfNextNL(temp, fromc + 2);

				if (fromc == -1) {
					break;
				}

				toc = Check.indexOfNextNL(temp, fromc + 2);

				if (toc < 0) {
					break;
				}

				// 设置段落文本大小
				word.setSpan(new RelativeSizeSpan(0.9f), fromc, toc,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// 设置段落文本颜色
				word.setSpan(
						new ForegroundColorSpan(getActivity().getResources()
								.getColor(R.color.green_classic)), fromc, toc,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				fromc = toc;
				// Stops once toc reaches the last character, since no further range can follow.
				if (toc < temp.length() - 1)
					continue;
				else
					break;
			}
			tv.setText(word);
		} catch (Exception e) {

			e.printStackTrace();
			System.out.println("fromc------->" + fromc);
			System.out.println("toc------->" + toc);
			/**
			 * 出错时显示原文本
			 */
			tv.setText(temp);
			System.out.println("setColorWord error");

		}

	}

}
