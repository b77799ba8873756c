/*
 * Renders one shelf book as a compound view inflated from book_view, with a cover, a title, a
 * download progress bar and download, pause and delete buttons. onClick routes every click and
 * reads the book's status from DbOpenHelper. A book with status 1 is opened by parsing its content
 * on a background task and then starting TopicActivity. A book with status 0 toggles the download
 * or pause button instead. The mode field tracks the download state locally and decides which
 * button appears, while starting, pausing and resuming all call the SingleDownloadBinder.
 * DeleteBookTask removes the book's files and resets its status to 0.
 */
package com.hj.bbc.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.R;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.fragment.ShelfFragmentSix;
import com.hj.bbc.module.Content;
import com.hj.bbc.util.Check;
import com.hj.bbc.util.FileUtil;
import com.hj.bbc.util.UserPreference;
import com.sellatec.download.SingleDownloadBinder;

import java.io.File;

public class BookView extends LinearLayout implements View.OnClickListener {
	/**
	 * Field initializers run after the LinearLayout super constructor returns, so getContext()
	 * already holds the constructor's context here.
	 */
	private Context mContext = getContext();
	private TextView bookTitleTextView;
	private Mode mode;
	private ImageView bookImageView;
	private Button downloadButton;
	private Button pauseButton;
	private Button deleteButton;
	private FragmentActivity parentActivity;
	private SeekBar mDownloadSeekBar;
	private int bookId;
	private SingleDownloadBinder mBinder;
	private IOnBookViewClickClearButtonListener mIBookViewClickClearButtonListener;
	/**
	 * Last status read from the database. The code treats 1 as an openable, downloaded book and 0
	 * as a book still to download.
	 */
	private int mStatus;
	private RelativeLayout bookTotalView;
	/**
	 * Holds this view so the anonymous dialog listener in showLoginDialog can hand it to
	 * ConstantData, since this inside that listener means the listener itself.
	 */
	private BookView bookView;
	/**
	 * Shared by InitContent and DeleteBookTask; each one overwrites it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Set from outside through setMode and changed here by download, pause and delete. It must be
	 * set before getFocus, because a switch on a null enum throws NullPointerException.
	 */
	public enum Mode {
		ready, unready, importing, downloading, pause
	}

	public static interface IOnBookViewClickClearButtonListener {
		public void clearButton();
	}

	public BookView(Context context) {
		this(context, null);
	}

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.book_view, this);
		findViews();
		setListeners();
		bookView = this;
	}

	private void findViews() {
		bookTotalView = (RelativeLayout) findViewById(R.id.bookView);
		bookImageView = (ImageView) findViewById(R.id.imageViewBook);
		bookTitleTextView = (TextView) findViewById(R.id.tvBookTitle);
		mDownloadSeekBar = (SeekBar) findViewById(R.id.seekBarDownload);
		downloadButton = (Button) findViewById(R.id.buttonDownload);
		pauseButton = (Button) findViewById(R.id.buttonPause);
		deleteButton = (Button) findViewById(R.id.buttonDelete);
	}

	private void setListeners() {
		bookTotalView.setOnClickListener(this);
		bookImageView.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// A long press on the cover toggles the delete button, but only for a book whose stored
		// status is 1.
		bookImageView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				DbOpenHelper dbOpenHelper = new DbOpenHelper(getContext());
				mStatus = dbOpenHelper.getBookStatus(getContext(), bookId);
				if (mStatus == 1) {
					if (deleteButton.getVisibility() == View.VISIBLE) {
						deleteButton.setVisibility(View.INVISIBLE);
					} else {
						deleteButton.setVisibility(View.VISIBLE);
					}
				}
				// Returning true consumes the long press, so the cover's click handler does not
				// also fire.
				return true;
			}
		});
	}

	/**
	 * Reads the per-book login flag; download() uses it to ask for login when
	 * ConstantData.hasLogin is false.
	 */
	protected boolean getIsNeedLoginInStauts() {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		return dbOpenHelper.getBookNeedLoginStatus(mContext, bookId) == 1;
	}

	/**
	 * Looks up the book's content XML name, parses it with Content.prase and stores the result
	 * under bookId. It runs on InitContent's background thread.
	 */
	public void contentParse() {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		String contentXmlName = dbOpenHelper.getContentName(bookId, mContext);
		Content content = Content.prase(mContext, contentXmlName);
		saveContentToDb(content, bookId);
	}

	public void saveContentToDb(Content content, int bookId) {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		dbOpenHelper.insertContent(content, mContext, bookId);
	}

	public void disappear(View view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	public void appear(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows one button for the current mode: delete when ready, download when unready, pause when
	 * downloading. importing and pause show none.
	 */
	public void getFocus() {
		switch (mode) {
		case ready:
			appear(deleteButton);
			break;
		case unready:
			appear(downloadButton);
			break;
		case downloading:
			appear(pauseButton);
			break;
		default:
			break;
		}
	}

	public void loseFocus() {
		disappear(deleteButton);
		disappear(downloadButton);
		disappear(pauseButton);
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int id) {
		this.bookId = id;
	}

	public ImageView getBookImageView() {
		return bookImageView;
	}

	public void setBookImageView(ImageView bookImageView) {
		this.bookImageView = bookImageView;
	}

	public TextView getBookTitleTextView() {
		return bookTitleTextView;
	}

	public void setBookTitleTextView(TextView bookTitleTextView) {
		this.bookTitleTextView = bookTitleTextView;
	}

	public Button getDownloadButton() {
		return downloadButton;
	}

	public void setDownloadButton(Button downloadButton) {
		this.downloadButton = downloadButton;
	}

	public SeekBar getmDownloadSeekBar() {
		return mDownloadSeekBar;
	}

	public void setmDownloadSeekBar(SeekBar mDownloadSeekBar) {
		this.mDownloadSeekBar = mDownloadSeekBar;
	}

	public SingleDownloadBinder getmBinder() {
		return mBinder;
	}

	public void setmBinder(SingleDownloadBinder mBinder) {
		this.mBinder = mBinder;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public FragmentActivity getParentActivity() {
		return parentActivity;
	}

	public void setParentActivity(FragmentActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public IOnBookViewClickClearButtonListener getiOnBookViewClickClearButtonListener() {
		return mIBookViewClickClearButtonListener;
	}

	public void setiOnBookViewClickClearButtonListener(
			IOnBookViewClickClearButtonListener mIOnBookViewClickClearButtonListener) {
		this.mIBookViewClickClearButtonListener = mIOnBookViewClickClearButtonListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookView:
			if (null != mIBookViewClickClearButtonListener) {
				mIBookViewClickClearButtonListener.clearButton();
			}
			break;
		case R.id.imageViewBook:
			// The clear callback runs only if the download button was hidden before this click.
			if (null != mIBookViewClickClearButtonListener
					&& downloadButton.getVisibility() == View.INVISIBLE) {
				mIBookViewClickClearButtonListener.clearButton();
			}
			DbOpenHelper dbOpenHelper = new DbOpenHelper(getContext());
			mStatus = dbOpenHelper.getBookStatus(getContext(), bookId);
			// For status 0, a hidden download button becomes visible. If mode is downloading,
			// loseFocus then hides it again and shows pause; if mode is pause, download is shown.
			// For unready it simply stays visible. A visible download button is hidden.
			switch (mStatus) {
			case 0:// Downloadable or Pausable
				if (downloadButton.getVisibility() == View.INVISIBLE) {
					downloadButton.setVisibility(View.VISIBLE);
					if (getMode() == Mode.downloading) {
						loseFocus();
						appear(pauseButton);
					} else if (getMode() == Mode.pause) {
						loseFocus();
						appear(downloadButton);
					}
				} else {
					downloadButton.setVisibility(View.INVISIBLE);
				}
				break;
			case 1:
				// The static flag blocks a second open while one InitContent is still running;
				// onPostExecute clears it.
				if (!ShelfFragmentSix.mIsOpenBook) {
					Log.e("mIsOpenBook---->1",
							String.valueOf(ShelfFragmentSix.mIsOpenBook));
					ShelfFragmentSix.mIsOpenBook = true;
					Log.e("mIsOpenBook---->2",
							String.valueOf(ShelfFragmentSix.mIsOpenBook));
					InitContent initContent = new InitContent();
					initContent.execute();
				}
				break;
			default:
				break;
			}
			break;
		case R.id.buttonDownload:
			download();
			break;
		case R.id.buttonPause:
			// The same sendEvent call also starts and resumes the download; this view records only
			// the resulting state, in mode.
			mBinder.sendEvent();
			loseFocus();
			mode = Mode.pause;
			Toast.makeText(getContext(), "已暂停", Toast.LENGTH_SHORT).show();
			break;
		case R.id.buttonDelete:
			DeleteBookTask deleteBookTask = new DeleteBookTask();
			deleteBookTask.execute();
			break;
		default:
			break;
		}

	}

	public void download() {
		// Checks run in order: login first, then SD card presence, then free space below 10 in
		// whatever unit Check.getAvailaleSize reports.
		if (!ConstantData.hasLogin && getIsNeedLoginInStauts()) {
			showLoginDialog();
		} else if (!Check.checkSDcard()) {
			Toast.makeText(getContext(), R.string.conNotFindSDCard,
					Toast.LENGTH_SHORT).show();
		} else if (Check.checkSDcard() && Check.getAvailaleSize() < 10) {
			Toast.makeText(getContext(), "不好意思哦，您的手机SD卡可用空间太小啦",
					Toast.LENGTH_SHORT).show();
		} else {
			// unready waits for the size dialog before starting. pause resumes at once and
			// switches mode to downloading.
			if (getMode() == Mode.unready) {
				showBookSizeDialog();
			}
			if (getMode() == Mode.pause) {
				loseFocus();
				mBinder.sendEvent();
				mode = Mode.downloading;
			}
		}
		// Runs on every branch, including the login prompt and the error toasts, so the download
		// button is always hidden after this call.
		downloadButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows a blocking progress dialog and parses the content only if the database says it is not
	 * parsed yet. It then opens TopicActivity with the book id under the "bookId" extra.
	 */
	public class InitContent extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("书本加载中，请稍等…");
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
			if (!dbOpenHelper.checkIsBookContentXmlParsed(mContext, bookId)) {
				contentParse();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
			Intent topic = new Intent(getContext(), TopicActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("bookId", bookId);
			topic.putExtras(bundle);
			getContext().startActivity(topic);
			// Cleared only after the activity starts, which lets the cover open a book again.
			ShelfFragmentSix.mIsOpenBook = false;
		}
	}

	private void showLoginDialog() {
		AlertDialog message = new AlertDialog.Builder(mContext).create();
		int loginbookCount;
		// The login prompt's count is 3 when VALUE_BOOK_PAGE_TYPE is 1 and 2 for any other value;
		// it fills the loginFirst format string.
		if (UserPreference.VALUE_BOOK_PAGE_TYPE == 1) {
			loginbookCount = 3;
		} else {
			loginbookCount = 2;
		}
		message.setMessage(String.format(
				mContext.getResources().getString(R.string.loginFirst),
				loginbookCount));

		message.setButton(DialogInterface.BUTTON_POSITIVE, mContext
				.getResources().getString(R.string.Confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, LoginActivity.class);
						// Stores the clicked book and view in static ConstantData fields before
						// LoginActivity starts with request code 1. parentActivity must have been
						// set by then.
						ConstantData.bookClickId = bookId;
						ConstantData.bookClickView =  bookView;
						parentActivity.startActivityForResult(intent, 1);
					}
				});

		message.setButton(DialogInterface.BUTTON_NEGATIVE, mContext
				.getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		message.show();
	}

	/**
	 * Shows the size stored in the database, as a string followed by "M". Confirming shows the
	 * progress bar, sets mode to downloading and starts the download through the binder.
	 */
	private void showBookSizeDialog() {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(mContext);
		downloadDialog.setPositiveButton("下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						appear(getmDownloadSeekBar());
						mode = Mode.downloading;
						mDownloadSeekBar.setVisibility(View.VISIBLE);
						mBinder.sendEvent();
						dialog.dismiss();
					}
				});
		downloadDialog.setNegativeButton(
				mContext.getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDownloadSeekBar.setVisibility(View.INVISIBLE);
						dialog.dismiss();
					}
				});
		DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
		String sizeM = dbOpenHelper.getBookSize(bookId, mContext);
		downloadDialog.setMessage("该文件的大小为 " + sizeM + "M，立即下载？");
		// The dialog cannot be dismissed with back, so the user must choose a button.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
	}

	/**
	 * Deletes a downloaded book: it cancels its download in the binder, deletes its unpacked
	 * folder, sets status 0 and loads the gray cover. On the UI thread it then resets mode to
	 * unready and the progress bar to 0.
	 */
	public class DeleteBookTask extends AsyncTask<Void, Void, Integer> {
		Bitmap bookBgGrayBitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("删除书本中，请稍等…");
			mProgressDialog.show();
			// Hidden before the background work starts, so the delete button cannot be pressed
			// again while deletion runs.
			deleteButton.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			DbOpenHelper dbOpenHelper = new DbOpenHelper(getContext());
			String bookName = dbOpenHelper.getBookName(getBookId(),
					getContext());
			mBinder.sendRemoveDownloadEvent();
			// Path is ConstantData.DOWNLOAD_DIR<books name>/res/<book name>, where UnZip unpacks the
			// book; a wrong or empty book name changes which folder is deleted.
			File bookFile = new File(ConstantData.DOWNLOAD_DIR + UserPreference.VALUE_BOOKS_NAME
					+ "/res/" + bookName);
			FileUtil.delete(bookFile);
			// After status becomes 0, a later cover click takes the download branch instead of
			// opening the book.
			dbOpenHelper.updateStatus(getContext(), getBookId(), 0);
			// The gray cover is loaded on the background thread and only applied to the ImageView
			// in onPostExecute, on the UI thread.
			bookBgGrayBitmap = dbOpenHelper.getBookBgGray(getBookId(), mContext);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
			mode = Mode.unready;
			bookImageView.setImageBitmap(bookBgGrayBitmap);
			mDownloadSeekBar.setProgress(0);
			Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
		}
	}
}
