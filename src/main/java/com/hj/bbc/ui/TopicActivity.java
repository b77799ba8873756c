/*
 * Lists the topics of one book, read from the database by the bookId intent extra, and opens
 * ContentActivity for a tapped topic. onCreate must fetch the topics before it builds the adapter,
 * since the layout choice reads the first topic. Tapping a row passes the book id, a one-based
 * topic number, the first topic's database id and the topic count.
 */
package com.hj.bbc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.module.Topic;
import com.hj.bbc.util.Check;
import com.mobclick.android.MobclickAgent;
import com.wbtech.ums.UmsAgent;

import java.util.List;

public class TopicActivity extends BaseActivity {
	private Context mContext = TopicActivity.this;
	private Button mBackButton;
	private ListView mTopicListView;
	private int mBookId;
	List<Topic> topics;
	TopicListAdpter topicListAdpter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_topic);

		findViews();
		setListeners();
		getTopicData();
		setTopicAdapter();

	}

	private void findViews() {
		mBackButton = (Button) findViewById(R.id.btnTopicListBack);
		mTopicListView = (ListView) findViewById(R.id.topicList);
	}

	private void setListeners() {
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicActivity.this.finish();
			}
		});
		mTopicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Topic positions are passed one-based: the first row becomes 1, both here and in
				// the topicId extra.
				ConstantData.position = position + 1;
				// Always uses the first topic's title, whatever row was tapped, so firstTopicId is
				// the database id of the book's first topic.
				String topicTitle = topics.get(0).getTitle();
				DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
				int topicId = dbOpenHelper.getTopicAutoId(topicTitle, mBookId,
						mContext);
				// The content screen needs the SD card; without it, only a toast is shown.
				if (!Check.checkSDcard()) {
					Toast.makeText(mContext, "无法读取您的SD卡，请检查后重试！",
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(mContext,
							ContentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("bookId", mBookId);
					bundle.putInt("topicId", position + 1);
					bundle.putInt("firstTopicId", topicId);
					bundle.putInt("topicSize", topics.size());
					intent.putExtras(bundle);
					mContext.startActivity(intent);

				}
			}

		});
	}

	private void getTopicData() {
		Intent intent = getIntent();
		// The starting intent must carry extras with a bookId.
		mBookId = intent.getExtras().getInt("bookId");

		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		topics = dbOpenHelper.getTopics(mBookId, mContext);
	}

	private void setTopicAdapter() {
		// The first topic alone decides the layout for all rows: if it has neither a translation
		// nor a description, every row uses the one-row layout. The book must have at least one
		// topic, since get(0) is called.
		if (TextUtils.isEmpty(topics.get(0).getTranslate())
				&& TextUtils.isEmpty(topics.get(0).getDescription())) {
			topicListAdpter = new TopicListAdpter(mContext,
					R.layout.item_listview_topic_one_row, topics, true);
		} else {
			topicListAdpter = new TopicListAdpter(mContext,
					R.layout.item_listview_topic_two_row, topics, false);
		}

		mTopicListView.setAdapter(topicListAdpter);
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
