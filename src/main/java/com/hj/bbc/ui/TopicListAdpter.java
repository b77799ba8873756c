/*
 * Adapter that shows each topic's title and, in the two-row layout, its translation or
 * description. TopicActivity picks the layout and the isOneRow flag together. The flag must match
 * the layout, since it decides which view ids are looked up.
 */
package com.hj.bbc.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hj.bbc.R;
import com.hj.bbc.module.Topic;

import java.util.List;

class TopicListAdpter extends BaseAdapter {

	Context mContext;
	int mLayoutId;
	List<Topic> mTopics;
	Boolean mIsOneRow;

	public TopicListAdpter(Context context, int layoutId, List<Topic> topics,
			Boolean isOneRow) {
		mContext = context;
		mLayoutId = layoutId;
		mTopics = topics;
		mIsOneRow = isOneRow;
	}

	@Override
	public int getCount() {
		return mTopics.size();
	}

	@Override
	public Object getItem(int position) {

		return mTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row when one is given and inflates only a new one, so each text set
		// below must be written for every position.
		if (v == null) {
			v = View.inflate(mContext, mLayoutId, null);
		}
		TextView tvTitle;
		if (mIsOneRow) {
			tvTitle = (TextView) v.findViewById(R.id.tvItemTopicOneRowTitle);

		} else {
			tvTitle = (TextView) v.findViewById(R.id.tvItemTopicTwoRowTitle);
			TextView tvTranselateOrDescription = (TextView) v
					.findViewById(R.id.tvTranslateOrDescription);
			// The translation takes precedence over the description; with neither, the text is
			// cleared.
			if (!TextUtils.isEmpty(mTopics.get(position).getTranslate())) {
				tvTranselateOrDescription.setText(mTopics.get(position)
						.getTranslate());
			} else if (!TextUtils.isEmpty(mTopics.get(position)
					.getDescription())) {
				tvTranselateOrDescription.setText(mTopics.get(position)
						.getDescription());

			} else {
				// Clear text left over from a recycled row
				tvTranselateOrDescription.setText("");
			}
		}
		String title = mTopics.get(position).getTitle();
		tvTitle.setText(title);
		// Title size is fixed at 16 for every row.
		tvTitle.setTextSize(16);
		return v;
	}
}
