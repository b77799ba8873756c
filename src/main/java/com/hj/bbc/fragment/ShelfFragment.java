/*
 * Holds the binding logic for one shelf page. initBookView gives a BookView a book id from the
 * page number and its tag, hides it when it is past the last book, and sets its cover and title
 * from the database. It then attaches a SingleDownloadBinder whose listener drives the slot's
 * progress bar and unzips the file on success. No view is inflated here, so mPageNumber,
 * shelfFragmentType, mBookCounts and mDm must be set before initBookView is called.
 */
package com.hj.bbc.fragment;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.hj.bbc.ConstantData;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.ui.BookView;
import com.hj.bbc.util.UnZip;
import com.hj.bbc.util.UserPreference;
import com.sellatec.download.DownloadStatus;
import com.sellatec.download.HJDownloadManage;
import com.sellatec.download.SingleDownloadBinder;
import com.sellatec.download.SingleDownloadStatusListener;

import java.io.File;

public class ShelfFragment extends Fragment {
	int mPageNumber;
	int shelfFragmentType;
	HJDownloadManage mDm;
	SingleDownloadBinder mBinder;
	int mBookCounts;
	
	/**
	 * The view's tag must hold an Integer slot number; a missing tag fails on unboxing.
	 */
	public void initBookView(final BookView bookView) {
		UserPreference.loadPreference(getActivity());
		int singleShelfBookViewCounts = 6;
		// Page type 2 puts four books on a page, and type 1 or any other value puts six: page 1
		// slot 3 gives id 1 * 4 + 3 = 7 for type 2 and 1 * 6 + 3 = 9 otherwise.
		switch(shelfFragmentType){
		case 1:
			singleShelfBookViewCounts = 6;
			break;
		case 2:
			singleShelfBookViewCounts = 4;
			break;
		default:
			break;
		}
		int number = (Integer) bookView.getTag();
		bookView.setBookId(mPageNumber * singleShelfBookViewCounts + number);
		bookView.setParentActivity(getActivity());
		hideBookView(bookView);
		setBg(bookView, bookView.getBookId());
		DbOpenHelper dbOpenHelper = new DbOpenHelper(getActivity());
		bookView.getBookTitleTextView().setText(
				dbOpenHelper.getBookName(bookView.getBookId(), getActivity()));
		String name = dbOpenHelper.getBookName(bookView.getBookId(),
				getActivity()) + ".hj";
		String url = dbOpenHelper.getBookUrl(bookView.getBookId(), getActivity());
		String localPath = "HJAPP/" + UserPreference.VALUE_BOOKS_NAME + "/res/"
				+ name;

		mBinder = new SingleDownloadBinder(mDm, getActivity(), String
				.valueOf(bookView.getBookId()), url, localPath,
				new SingleDownloadStatusListener() {
					@Override
					public void onClickSuccessItem(
							DownloadStatus.Status status) {
						// Tapping a finished item shows the downloaded file's name.
						Toast.makeText(getActivity(), status.mFileName,
								Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onDownloadStatusChange(
							DownloadStatus.Status status) {

						Log.e("bookView", bookView.getBookId() + "");

						DbOpenHelper dbOpenHelper = new DbOpenHelper(
								bookView.getContext());

						// 仅处理尚未下载完成的书
						if(dbOpenHelper.getBookStatus(bookView.getContext(),bookView.getBookId()) == 0) {
							// 0 while the total byte count is not known.
							int progress = status.mTotalBytes > 0 ? (int) ((status.mCurrentBytes * 100) / status.mTotalBytes) : 0;
							bookView.getmDownloadSeekBar().setProgress(progress);

							switch ((int) status.mStatus) {
								// On success the bar is hidden, focus dropped and UnZip started on
								// the file named in the status; this branch does not change the
								// slot's mode itself.
								case DownloadManager.STATUS_SUCCESSFUL:
									Toast.makeText(bookView.getContext(), "文件下载完成",
											Toast.LENGTH_SHORT).show();

                                    bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									bookView.loseFocus();

                                    String filePath = status.mFileName;
                                    UnZip unzip = new UnZip(
                                            new File(filePath), bookView, bookView.getContext());

                                    unzip.start();
                                    Toast.makeText(bookView.getContext(), "文件导入中",
                                            Toast.LENGTH_SHORT).show();
                                    break;

                                case DownloadManager.STATUS_FAILED:
                                    bookView.setMode(BookView.Mode.unready);
                                    bookView.getmDownloadSeekBar().setVisibility(View.GONE);
                                    Toast.makeText(bookView.getContext(), "下载失败",
                                            Toast.LENGTH_SHORT).show();
                                    break;

                                // Handled the same way as STATUS_FAILED.
                                case 32:
                                    bookView.setMode(BookView.Mode.unready);
                                    Toast.makeText(bookView.getContext(), "下载失败",
                                            Toast.LENGTH_SHORT).show();
                                    bookView.getmDownloadSeekBar().setVisibility(View.GONE);
                                    break;

                                // Other statuses only move the progress bar.
                                default:
                                    break;
							}
						}
					}
				});

		// The view keeps its own binder; mBinder ends up holding the one from the latest call.
		mBinder.init();
		bookView.setmBinder(mBinder);

	}

	private void hideBookView(BookView bookView) {
		// Ids above the book count are hidden, but setBg still runs for them.
		if (bookView.getBookId() > mBookCounts) {
			bookView.setVisibility(View.GONE);
		}
	}

	private void setBg(BookView bookView, int id) {
		ImageView bookImageView = bookView.getBookImageView();
		// Shared static, overwritten with the display width and used as the cover's maximum width.
		ConstantData.width = getActivity().getWindowManager()
				.getDefaultDisplay().getWidth();

		DbOpenHelper dbOpenHelper = new DbOpenHelper(getActivity());
		// Both the colored and gray covers are read for every slot, though only one is shown.
		Bitmap bg = dbOpenHelper.getBookBg(id, getActivity());
		Bitmap bg_gray = dbOpenHelper.getBookBgGray(id,getActivity());
		int status  = dbOpenHelper.getBookStatus(getActivity(),id);
		bookImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bookImageView.setMaxWidth(ConstantData.width);
		// Status 0 shows the gray cover in unready mode and 1 the colored cover in ready mode; any
		// other status sets neither image nor mode.
		switch (status) {
		case 0:
			bookView.setMode(BookView.Mode.unready);
			bookImageView.setImageBitmap(bg_gray);
			break;
		case 1:
			bookView.setMode(BookView.Mode.ready);
			bookImageView.setImageBitmap(bg);
			break;
		}
	}

}
