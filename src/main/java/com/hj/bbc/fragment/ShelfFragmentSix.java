/*
 * Shows one page of a bookshelf as six book slots, each tied to a download of its book.
 * onCreateView reads the book count, then runs findViews, initBookViews and setListeners in that
 * order. Each slot's id is mPageNumber*6 plus its tag, and that id selects the title, URL, cover
 * and download binder. A single clear-button listener is shared by all six views, and whenever any
 * of them calls it, focus is removed from every slot. On a finished download the slot enters
 * importing mode and UnZip unpacks the file. Status code 32 is handled like a failure.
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

public class ShelfFragmentSix extends Fragment {
	BookView mBookView1;
	BookView mBookView2;
	BookView mBookView3;
	BookView mBookView4;
	BookView mBookView5;
	BookView mBookView6;
	/**
	 * Set only from the "pageNumber" argument; without arguments it stays 0, so the page shows
	 * books 1 to 6.
	 */
	int mPageNumber;
	int mIndex=0;
	int shelfFragmentType;
	int mId;
	/**
	 * Each initBookView call overwrites this field, so afterwards it holds the sixth slot's
	 * binder; each view keeps its own binder through setmBinder.
	 */
	SingleDownloadBinder mBinder;
	HJDownloadManage mDm;
	public static boolean mIsOpenBook=false;
	int mBookCounts;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args!=null){
			mPageNumber = args.getInt("pageNumber");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		UserPreference.loadPreference(getActivity());
		shelfFragmentType=UserPreference.VALUE_BOOK_PAGE_TYPE;
		DbOpenHelper dbOpenHelper=new DbOpenHelper(getActivity());
		mBookCounts=dbOpenHelper.getBookCounts(getActivity());
		
		View view = inflater.inflate(R.layout.activity_shelf_6, container,false);
		// The host must be a MainActivity; the download manager is taken from it and shared with
		// the other pages.
		mDm=((MainActivity)this.getActivity()).getmDm();
		findViews(view);
		initBookViews();	
		// Listeners are attached only after findViews has filled all six fields.
		setListeners();
		return view;
	}
	/**
	 * 设置BookView的监听器
	 */
	public BookView.IOnBookViewClickClearButtonListener mIonBookViewClickClearButtonListener=new BookView.IOnBookViewClickClearButtonListener(){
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
	private void setListeners() {
		mBookView1.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView2.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView3.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView4.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView5.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
		mBookView6.setiOnBookViewClickClearButtonListener(mIonBookViewClickClearButtonListener);
	}
	/**
	 * 初始化书本，设置各个书本的DownloadStatusListener
	 */
	private void initBookViews()
	{
		
		initBookView(mBookView1);
		initBookView(mBookView2);
		initBookView(mBookView3);
		initBookView(mBookView4);
		initBookView(mBookView5);
		initBookView(mBookView6);
		
	}
	private void setTag(){
		mBookView1.setTag(1);
		mBookView2.setTag(2);
		mBookView3.setTag(3);
		mBookView4.setTag(4);
		mBookView5.setTag(5);
		mBookView6.setTag(6);
	}
	private void initBookView(final BookView bookView){
		UserPreference.loadPreference(getActivity());
		// Tags must be set before the tag is read below; setting them on every call is repeated
		// work with the same values.
		setTag();
		
		int tag=(Integer) bookView.getTag();
		// Example: on page 1, the slot with tag 3 gets book id 1*6+3 = 9.
		bookView.setBookId(mPageNumber*6+tag);
		bookView.setParentActivity(getActivity());
		hideBookView(bookView);
		setBg(bookView, bookView.getBookId());
		DbOpenHelper dbOpenHelper=new DbOpenHelper(getActivity());
		bookView.getBookTitleTextView().setText(dbOpenHelper.getBookName(bookView.getBookId(), getActivity()));
		
		String fileName = dbOpenHelper.getBookName(bookView.getBookId(), getActivity())+".hj";
		String mUrl = dbOpenHelper.getBookUrl(bookView.getBookId(), getActivity());
		String bookName=UserPreference.VALUE_BOOKS_NAME;
		
		// Relative save path HJAPP/<books name>/res/<book name>.hj, built from the book name read
		// from the database.
		final String filePath = "HJAPP/"+bookName+"/res/"+fileName;
		
		// The binder is keyed by the book id string; its listener captures this slot's view.
		mBinder = new SingleDownloadBinder(mDm, getActivity(),String.valueOf(bookView.getBookId()),mUrl,filePath, new SingleDownloadStatusListener() {
			@Override
			public void onDownloadStatusChange(DownloadStatus.Status status) {
				
				
				// Logs the id of the slot receiving each status change.
				Log.e("bookView",""+bookView.getBookId());
				DbOpenHelper dbOpenHelper=new DbOpenHelper(bookView.getContext());
				// Status changes are applied only while the database still shows the book as
				// status 0; later callbacks are ignored.
				if(dbOpenHelper.getBookStatus(bookView.getContext(), bookView.getBookId())==0){
					// Whole percent, e.g. 300 of 1200 bytes gives 25; 0 while the total is not known.
					int progress = status.mTotalBytes > 0 ? (int) (status.mCurrentBytes * 100 / status.mTotalBytes) : 0;
					// Unlike the four-slot page, progress goes only to the seek bar and the title
					// is left as it is.
					bookView.getmDownloadSeekBar().setProgress(progress);
					
					switch ((int) status.mStatus) {
						case DownloadManager.STATUS_SUCCESSFUL:
									Toast.makeText(bookView.getContext(), "文件下载完成", Toast.LENGTH_SHORT).show();;
									String filePath=status.mFileName;
									bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									bookView.loseFocus();
									Toast.makeText(bookView.getContext(), "文件导入中", Toast.LENGTH_SHORT).show();;
									// The mode switches to importing before UnZip starts, using
									// the file name that the download status reports.
									bookView.setMode(BookView.Mode.importing);
									UnZip unzip=new UnZip(new File(filePath),bookView,bookView.getContext());
									unzip.start();
									
									break;
								
						case DownloadManager.STATUS_FAILED:
									bookView.setMode(BookView.Mode.unready);
									bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									Toast.makeText(bookView.getContext(), "下载失败", Toast.LENGTH_SHORT).show();;
									break;
						// Status code 32 is treated like a failure here: the slot returns to
						// unready so the book can be downloaded again.
						case 32:
									bookView.setMode(BookView.Mode.unready);
									Toast.makeText(bookView.getContext(), "下载失败", Toast.LENGTH_SHORT).show();;
									bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									break;
								
						default:
									break;
					}
				}
				
			}
			
			@Override
			public void onClickSuccessItem(DownloadStatus.Status status) {
			}
		});
		mBinder.init();
		bookView.setmBinder(mBinder);
		
	}
	
	public class LoadBgTask extends AsyncTask<Object,Void,Integer>{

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
	private void findViews(View view) {
		mBookView1 = (BookView) view.findViewById(R.id.bookViewSix1);
		mBookView2 = (BookView) view.findViewById(R.id.bookViewSix2);
		mBookView3 = (BookView) view.findViewById(R.id.bookViewSix3);
		mBookView4 = (BookView) view.findViewById(R.id.bookViewSix4);
		mBookView5 = (BookView) view.findViewById(R.id.bookViewSix5);
		mBookView6 = (BookView) view.findViewById(R.id.bookViewSix6);
	}
	private void hideBookView(BookView mBookView) {
		if(mBookView.getBookId()>mBookCounts){
			mBookView.setVisibility(View.GONE);
		}
	}
	
	private void setBg(final BookView bookView,final int bookId){
		ImageView bookImageView = bookView.getBookImageView();
		// Stores the current display width in the shared static that both shelf pages use as the
		// cover's maximum width.
		ConstantData.width=this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
		LoadBgTask loadBgTask=new LoadBgTask();
		loadBgTask.execute();
		DbOpenHelper dbOpenHelper=new DbOpenHelper(getActivity());
		// Width, scale type and status are set before the range check below, so they also run for
		// hidden slots.
		int Status=dbOpenHelper.getBookStatus(getActivity(), bookId);
		bookImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bookImageView.setMaxWidth(ConstantData.width);
		// A slot past the last book is hidden and has no entry in bookBgDrawableMap.
		if (bookId > mBookCounts) return;
		// Status 0 means unready (gray cover) and status 1 means ready (normal cover), each the
		// book's own cover. Any other status leaves both mode and image unchanged.
		switch(Status){
			case 0:
					bookView.setMode(BookView.Mode.unready);
					bookImageView.setImageBitmap(ConstantData.bitmapBgGray[ConstantData.bookBgDrawableMap.get(bookId-1)]);
					break;
			case 1:
					bookView.setMode(BookView.Mode.ready);
					bookImageView.setImageBitmap(ConstantData.bitmapBg[ConstantData.bookBgDrawableMap.get(bookId-1)]);
					break;
		}
	}
	
}
