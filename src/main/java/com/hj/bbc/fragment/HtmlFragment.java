package com.hj.bbc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hj.bbc.R;
import com.hj.bbc.module.Article;
import com.hj.bbc.module.XmlFragment;

/**
 * Loads one of the article's HTML pages into a WebView.
 */
public class HtmlFragment extends BaseFragment {
	XmlFragment mXmlFragment;
	Article mArticle;
	int mWhichfragment;
	int mTopicId;
	int mBookId;
	/**
	 * Used when the system re-creates the page: it has no article and stays empty until
	 * ContentActivity reloads the article and replaces it.
	 */
	public HtmlFragment() {
	}
	public HtmlFragment(XmlFragment xmlFragment, Article article,
			int whichFragment) {
		mXmlFragment = xmlFragment;
		mArticle = article;
		mWhichfragment = whichFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_html, container, false);
		WebView webViewHtmlFragment = (WebView)view.findViewById(R.id.webviewHtmlFragment);
		// mWhichfragment must be a valid index into the article's HTML URLs.
		if (mArticle != null) {
			webViewHtmlFragment.loadUrl(mArticle.getHtmlUrls()[mWhichfragment]);
		}
		return view;
	}

}
