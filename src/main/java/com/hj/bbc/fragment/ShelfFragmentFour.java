/*
 * Shows one page of a bookshelf as four book slots and ties each slot to a download of its book.
 * onCreateView reads the total book count from the database, then runs findViews and initBookViews
 * in that order. For each slot, initBookView derives a book id from the page number and the slot's
 * tag. It uses that id to load the title, URL and status, hides slots past the last book, and
 * builds a SingleDownloadBinder on the HJDownloadManage shared by MainActivity. The binder's
 * listener shows progress, and on success it starts UnZip on the downloaded file.
 */
package com.hj.bbc.fragment;

import android.app.DownloadManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class ShelfFragmentFour  extends Fragment {
	
	public ShelfFragmentFour()
	{
		
	}
	public ShelfFragmentFour(int pageNumber)
	{
		// Book ids on this page are mPageNumber*4 plus the slot tag 1 to 4, so page 0 holds ids 1
		// to 4.
		mPageNumber=pageNumber;
		// 页码也存入arguments，系统用空构造方法重建时由onCreate取回
		Bundle args=new Bundle();
		args.putInt("pageNumber", pageNumber);
		setArguments(args);
	}
	int mPageNumber;
	BookView mBookView1;
	BookView mBookView2;
	BookView mBookView3;
	BookView mBookView4;
	int shelfFragmentType;
	/**
	 * Total number of books in the database; any slot whose id is above it is hidden.
	 */
	int mBookCounts;
	HJDownloadManage mDm;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// If the fragment was built without arguments, mPageNumber keeps its default of 0 and the
		// page shows books 1 to 4.
		if(getArguments()!=null){
			mPageNumber=getArguments().getInt("pageNumber");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// Loads the preferences so that the static UserPreference values read here and in
		// initBookView are current.
		UserPreference.loadPreference(getActivity());
		shelfFragmentType=UserPreference.VALUE_BOOK_PAGE_TYPE;
		DbOpenHelper dbOpenHelper=new DbOpenHelper(getActivity());
		mBookCounts=dbOpenHelper.getBookCounts(getActivity());
		View view = inflater.inflate(R.layout.activity_shelf_4, container,false);
		// The host must be a MainActivity or this cast throws; the download manager comes from it
		// so all pages share one instance.
		mDm=((MainActivity)this.getActivity()).getmDm();
		// findViews must run first, because setTag and initBookView use all four view fields.
		findViews(view);
		initBookViews();	
		return view;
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
	}
	
	/**
	 * 初始化一个BookView，并且设置这个BookView对应的StatusListener
	 * @param bookView
	 */
	private void initBookView(final BookView bookView){
		UserPreference.loadPreference(getActivity());
		// setTag tags all four views on every call; the tag has to be set before it is read on the
		// next line.
		setTag();
		int tag=(Integer) bookView.getTag();
		// Example: on page 2, the slot with tag 3 gets book id 2*4+3 = 11.
		bookView.setBookId(mPageNumber*4+tag);
		bookView.setParentActivity(getActivity());
		hideBookView(bookView);
		setBg(bookView, bookView.getBookId());
		DbOpenHelper dbOpenHelper=new DbOpenHelper(getActivity());
		bookView.getBookTitleTextView().setText(dbOpenHelper.getBookName(bookView.getBookId(), getActivity()));
		
		// The download is saved under the relative path HJAPP/<books name>/res/<book name>.hj.
		String fileName = dbOpenHelper.getBookName(bookView.getBookId(), getActivity())+".hj";
		String mUrl = dbOpenHelper.getBookUrl(bookView.getBookId(), getActivity());
		String bookName=UserPreference.VALUE_BOOKS_NAME;
		
		final String filePath = "HJAPP/"+bookName+"/res/"+fileName;
		
		// The binder is keyed by the book id as a string, so each slot tracks its own download.
		SingleDownloadBinder mBinder = new SingleDownloadBinder(mDm, getActivity(),String.valueOf(bookView.getBookId()),mUrl,filePath, new SingleDownloadStatusListener() {
			@Override
			public void onDownloadStatusChange(DownloadStatus.Status status) {
				
				DbOpenHelper dbOpenHelper=new DbOpenHelper(bookView.getContext());
				// Updates apply only while the database still marks the book as status 0; after
				// that, callbacks change nothing on the view.
				if(dbOpenHelper.getBookStatus(bookView.getContext(), bookView.getBookId())==0){
					// Progress as a whole percent, e.g. 512 of 2048 bytes gives 25. The multiply
					// comes before the divide so the integer division does not truncate to 0. While
					// the total is not known the progress is 0.
					final int progress = status.mTotalBytes > 0 ? (int) (status.mCurrentBytes * 100 / status.mTotalBytes) : 0;
					// The title view is reused for progress: the percent on the first line and the
					// status text on the second.
					bookView.getBookTitleTextView().setText(String.valueOf(progress)+"%\n"+status.getStatusString(status.mStatus));
					bookView.getmDownloadSeekBar().setProgress(progress);
					switch ((int) status.mStatus) {
						case DownloadManager.STATUS_RUNNING:
									bookView.setMode(BookView.Mode.downloading);
									break;
								
						case DownloadManager.STATUS_SUCCESSFUL:
									Toast.makeText(bookView.getContext(), "文件下载完成", Toast.LENGTH_SHORT).show();;
									// This local shadows the outer filePath; the unzip uses the
									// file name the download reports.
									String filePath=status.mFileName;
									bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									bookView.loseFocus();
									UnZip unzip=new UnZip(new File(filePath),bookView,bookView.getContext());
									unzip.start();
									Toast.makeText(bookView.getContext(), "文件导入中", Toast.LENGTH_SHORT).show();;
									break;
								
						// A failed download returns the view to unready, so it can be downloaded again.
						case DownloadManager.STATUS_FAILED:
									bookView.setMode(BookView.Mode.unready);
									bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									Toast.makeText(bookView.getContext(), "下载失败", Toast.LENGTH_SHORT).show();;
									break;
						// Status code 32 only hides the progress bar and leaves the mode as it is.
						case 32:
									bookView.getmDownloadSeekBar().setVisibility(View.GONE);
									break;
				
						default:
									break;
					}
				}
			}
			
			@Override
			public void onClickSuccessItem(DownloadStatus.Status status) {
				// Tapping a finished item just shows its file name.
				Toast.makeText(getActivity(), status.mFileName, Toast.LENGTH_SHORT).show();;
				
			}
		});
		// The binder is initialised before it is handed to the view, which keeps its own
		// reference.
		mBinder.init();
		bookView.setmBinder(mBinder);
		
	}
	
	private void setBg(BookView bookView, int bookId) {		
		// A slot past the last book is hidden and has no entry in bookBgDrawableMap.
		if (bookId > mBookCounts) return;
		ImageView bookImageView = bookView.getBookImageView();
		DbOpenHelper dbOpenHelper=new DbOpenHelper(getActivity());
		// Status 0 or 1 is read fresh from the database for each slot.
		int Status=dbOpenHelper.getBookStatus(getActivity(), bookId);
		bookImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// ConstantData.width is a shared static; ShelfFragmentSix.setBg assigns it from the
		// display width.
		bookImageView.setMaxWidth(ConstantData.width);
		switch(Status){
			case 0:
					// bookId-1 maps the 1-based id to a 0-based index into bookBgDrawableMap.
					// Status 0 shows the gray cover and status 1 the normal one; any other status
					// leaves the image unchanged.
					bookView.setMode(BookView.Mode.unready);
					bookImageView.setImageBitmap(ConstantData.bitmapBgGray[ConstantData.bookBgDrawableMap.get(bookId-1)]);
					break;
			case 1:
					bookView.setMode(BookView.Mode.ready);
					bookImageView.setImageBitmap(ConstantData.bitmapBg[ConstantData.bookBgDrawableMap.get(bookId-1)]);
					break;
		}
		
		
	}
	/**
	 * Tags give each slot its 1-based position on the page; setting them again gives the same
	 * values.
	 */
	private void setTag(){
		mBookView1.setTag(1);
		mBookView2.setTag(2);
		mBookView3.setTag(3);
		mBookView4.setTag(4);
	}
	
	private void findViews(View view) {
		mBookView1 = (BookView) view.findViewById(R.id.bookViewFour1);
		mBookView2 = (BookView) view.findViewById(R.id.bookViewFour2);
		mBookView3 = (BookView) view.findViewById(R.id.bookViewFour3);
		mBookView4 = (BookView) view.findViewById(R.id.bookViewFour4);
	}
	/**
	 * Example: with 10 books, page 2 holds ids 9 to 12, so the slots for 11 and 12 are set GONE
	 * and take no space in the layout.
	 */
	private void hideBookView(BookView mBookView) {
		if(mBookView.getBookId()>mBookCounts){
			mBookView.setVisibility(View.GONE);
		}
	}

}
