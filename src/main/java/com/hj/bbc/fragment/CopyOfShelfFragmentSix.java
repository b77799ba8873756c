/*
 * Builds one page of a six-slot book shelf. onCreateView loads the preferences, counts the books
 * in the database and takes the download manager from MainActivity. It then finds the six
 * BookViews, binds each to a book id derived from the page number, and hands all six the same
 * clear-button listener. Each binding sets the title and cover from the database and attaches a
 * SingleDownloadBinder, whose listener moves the slot's progress bar and, when the download
 * succeeds, switches the slot to importing and unzips the file. Slots past the last book are
 * hidden.
 */
package com.hj.bbc.fragment;

import android.app.DownloadManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.MainActivity;
import com.hj.bbc.R;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.ui.BookView;
import com.hj.bbc.util.UnZip;
import com.hj.bbc.util.UserPreference;
import com.sellatec.download.DownloadStatus;
import com.sellatec.download.HJDownloadManage;
import com.sellatec.download.SingleDownloadBinder;
import com.sellatec.download.SingleDownloadStatusListener;

import java.io.File;

public class CopyOfShelfFragmentSix extends Fragment {
	int mId;
	int mPageNumber;
	int mIndex = 0;
	int shelfFragmentType;
	BookView mBookView1, mBookView2, mBookView3, mBookView4, mBookView5,
			mBookView6;
	HJDownloadManage mDm;
	SingleDownloadBinder mBinder;
	/**
	 * Number of books in the database; a slot whose id is above it is hidden and gets no cover.
	 */
	int mBookCounts;
	public static boolean mIsOpenBook = false;

	public CopyOfShelfFragmentSix() {
	}

	/**
	 * @param pageNumber
	 *            页码
	 */
	public CopyOfShelfFragmentSix(int pageNumber) {
		mPageNumber = pageNumber;
		// 页码也存入arguments，系统用空构造方法重建时由onCreate取回
		Bundle args = new Bundle();
		args.putInt("pageNumber", pageNumber);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPageNumber = getArguments().getInt("pageNumber");
		}
	}

	/**
	 * A clear-button event from any one slot clears the focus of all six; it reads the view
	 * fields, so it only works after findViews has run.
	 */
	public BookView.IOnBookViewClickClearButtonListener mIonBookViewClickClearButtonListener = new BookView.IOnBookViewClickClearButtonListener() {

		@Override
		public void clearButton() {
			mBookView1.loseFocus();
			mBookView2.loseFocus();
			mBookView3.loseFocus();
			mBookView4.loseFocus();
			mBookView5.loseFocus();
			mBookView6.loseFocus();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Preferences are loaded before VALUE_BOOK_PAGE_TYPE is read and before initBookView
		// builds download paths from VALUE_BOOKS_NAME.
		UserPreference.loadPreference(getActivity());
		shelfFragmentType = UserPreference.VALUE_BOOK_PAGE_TYPE;
		DbOpenHelper dbOpenHelper = new DbOpenHelper(getActivity());
		mBookCounts = dbOpenHelper.getBookCounts(getActivity());
		View view = inflater.inflate(R.layout.activity_shelf_6, container,
				false);
		// The host must be a MainActivity or this cast throws; mDm has to be set before
		// initBookViews, because every binder is built with it.
		mDm = ((MainActivity) getActivity()).getmDm();
		// findViews must run first, since initBookViews and setListeners dereference the six view
		// fields it fills.
		findViews(view);
		initBookViews();
		setListeners();
		return view;
	}

	private void setListeners() {
		mBookView1.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView2.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView3.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView4.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView5.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView6.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
	}

	private void initBookViews() {
		initBookView(mBookView1);
		initBookView(mBookView2);
		initBookView(mBookView3);
		initBookView(mBookView4);
		initBookView(mBookView5);
		initBookView(mBookView6);
	}

	/**
	 * Tags are the slot numbers 1 to 6 that initBookView turns into book ids; initBookView calls
	 * this before reading a tag, so all six are set again on each call.
	 */
	private void setTag() {
		mBookView1.setTag(1);
		mBookView2.setTag(2);
		mBookView3.setTag(3);
		mBookView4.setTag(4);
		mBookView5.setTag(5);
		mBookView6.setTag(6);

	}

	private void initBookView(final BookView bookView) {
		UserPreference.loadPreference(getActivity());
		setTag();
		int number = (Integer) bookView.getTag();
		// Book ids are 1-based and run six per page: page 0 slot 1 gives 1, and page 2 slot 3
		// gives 2 * 6 + 3 = 15.
		bookView.setBookId(mPageNumber * 6 + number);
		bookView.setParentActivity(getActivity());
		// Hiding is decided before the cover is set; setBg then returns early for the same slots.
		hideBookView(bookView);
		setBg(bookView, bookView.getBookId());
		DbOpenHelper dbOpenHelper = new DbOpenHelper(getActivity());
		bookView.getBookTitleTextView().setText(
				dbOpenHelper.getBookName(bookView.getBookId(), getActivity()));
		String name = dbOpenHelper.getBookName(bookView.getBookId(),
				getActivity()) + ".hj";
		String url = dbOpenHelper.getBookUrl(bookView.getBookId(), getActivity());
		// The file name is the book's name with .hj appended, placed in a res folder under a
		// directory named by VALUE_BOOKS_NAME.
		String localPath = "HJAPP/"+ UserPreference.VALUE_BOOKS_NAME+ "/res/" + name;

		mBinder = new SingleDownloadBinder(mDm, getActivity(), String
				.valueOf(bookView.getBookId()), url, localPath,
				new SingleDownloadStatusListener() {
					@Override
					public void onClickSuccessItem(
							DownloadStatus.Status status) {

					}

					@Override
					public void onDownloadStatusChange(
							DownloadStatus.Status status) {

						Log.e("bookView", bookView.getBookId() + "");
						
						DbOpenHelper dbOpenHelper = new DbOpenHelper(
								bookView.getContext());

						// 仅处理尚未下载完成的书
						if(dbOpenHelper.getBookStatus(bookView.getContext(),bookView.getBookId()) == 0) {
							// Multiplying first keeps precision, e.g. 512 of 2048 bytes gives 25;
							// 0 while the total is not known.
							int progress = status.mTotalBytes > 0 ? (int) ((status.mCurrentBytes * 100) / status.mTotalBytes) : 0;
							bookView.getmDownloadSeekBar().setProgress(progress);

							// The status is compared as an int; case 32 gets the same handling as
							// STATUS_FAILED.
							switch ((int) status.mStatus) {
								// On success the bar is hidden and focus dropped, the slot is put
								// in importing mode, and UnZip is given the downloaded file named
								// in the status together with the view.
								case DownloadManager.STATUS_SUCCESSFUL:
									Toast.makeText(bookView.getContext(), "文件下载完成",
											Toast.LENGTH_SHORT).show();

                                    bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									bookView.loseFocus();
                                    Toast.makeText(bookView.getContext(), "文件导入中",
                                            Toast.LENGTH_SHORT).show();
                                    bookView.setMode(BookView.Mode.importing);
									String filePath = status.mFileName;
									UnZip unzip = new UnZip(
                                            new File(filePath), bookView, bookView.getContext());
                                    unzip.start();
                                    break;

                                case DownloadManager.STATUS_FAILED:
                                    bookView.setMode(BookView.Mode.unready);
                                    bookView.getmDownloadSeekBar().setVisibility(View.GONE);
                                    Toast.makeText(bookView.getContext(), "下载失败",
                                            Toast.LENGTH_SHORT).show();
                                    break;

                                case 32:
                                    bookView.setMode(BookView.Mode.unready);
                                    Toast.makeText(bookView.getContext(), "下载失败",
                                            Toast.LENGTH_SHORT).show();
                                    bookView.getmDownloadSeekBar().setVisibility(View.GONE);
                                    break;

                                // Any other status only moves the progress bar set above.
                                default:
                                    break;
							}
						}
					}
				});

		// Each slot keeps its own binder through setmBinder; after initBookViews the mBinder field
		// holds only the sixth slot's.
		mBinder.init();
		bookView.setmBinder(mBinder);

	}

	private void findViews(View view) {
		mBookView1 = (BookView) view.findViewById(R.id.bookViewSix1);

		mBookView2 = (BookView) view.findViewById(R.id.bookViewSix2);

		mBookView3 = (BookView) view.findViewById(R.id.bookViewSix3);

		mBookView4 = (BookView) view.findViewById(R.id.bookViewSix4);

		mBookView5 = (BookView) view.findViewById(R.id.bookViewSix5);

		mBookView6 = (BookView) view.findViewById(R.id.bookViewSix6);

	}

	private void hideBookView(BookView bookView) {
		// Example: with 14 books, page 2 covers ids 13 to 18, so ids 15 to 18 are hidden.
		if (bookView.getBookId() > mBookCounts) {
			bookView.setVisibility(View.GONE);
		}
	}

	private void setBg(BookView bookView, int id) {
		ImageView bookImageView = bookView.getBookImageView();
		// ConstantData.width is a shared static, overwritten with the display width on every call
		// and used below as the cover's maximum width.
		ConstantData.width = getActivity().getWindowManager()
				.getDefaultDisplay().getWidth();

		LoadBgTask loadBgTask = new LoadBgTask();
		loadBgTask.execute();

		DbOpenHelper dbOpenHelper = new DbOpenHelper(getActivity());
		int status = dbOpenHelper.getBookStatus(getActivity(),id);
		bookImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bookImageView.setMaxWidth(ConstantData.width);
		// A slot past the last book is hidden and has no entry in bookBgDrawableMap.
		if (id > mBookCounts) return;
		// bookBgDrawableMap is indexed from 0, so book id 1 reads entry 0, and that entry picks
		// the same index in the gray and colored bitmap arrays.
		switch (status) {
		case 0:
			bookView.setMode(BookView.Mode.unready);
			// Status 0 gets the book's gray cover and 1 its colored one; any other status leaves
			// the image and mode unchanged.
			bookImageView.setImageBitmap(ConstantData.bitmapBgGray[ConstantData.bookBgDrawableMap.get(id - 1)]);
			break;
		case 1:
			bookView.setMode(BookView.Mode.ready);
			bookImageView.setImageBitmap(ConstantData.bitmapBg[ConstantData.bookBgDrawableMap.get(id - 1)]);
			break;
		}
	}

	public class LoadBgTask extends AsyncTask<Object, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return null;
		}

	}

}
