/*
 * Shows one page of six book slots on the inflated activity_shelf_6 layout, building on
 * ShelfFragment. The book count, download manager and page type are stored in fields inherited
 * from ShelfFragment, and each slot is set up by the inherited initBookView. onCreateView needs
 * its steps in order: findViews fills the six fields, initBookViews sets up each slot, and
 * setListeners attaches one shared clear-button listener. That listener removes focus from every
 * slot whenever any of them triggers it.
 */
package com.hj.bbc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hj.bbc.MainActivity;
import com.hj.bbc.R;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.ui.BookView;
import com.hj.bbc.util.UserPreference;

public class ShelfFragmentSixNew extends ShelfFragment {
    BookView mBookView1;
    BookView mBookView2;
    BookView mBookView3;
    BookView mBookView4;
    BookView mBookView5;
    BookView mBookView6;
    public static boolean mIsOpenBook = false;

    /**
     * 设置BookView的监听器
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loads preferences first so the page type read next is current.
        UserPreference.loadPreference(getActivity());
        shelfFragmentType = UserPreference.VALUE_BOOK_PAGE_TYPE;
        DbOpenHelper dbOpenHelper = new DbOpenHelper(getActivity());
        mBookCounts = dbOpenHelper.getBookCounts(getActivity());
        View view = inflater.inflate(R.layout.activity_shelf_6, container, false);

        // The host must be a MainActivity, or this cast throws.
        mDm = ((MainActivity) this.getActivity()).getmDm();
        // All six fields must be found before initBookViews and setListeners use them.
        findViews(view);
        initBookViews();
        setListeners();
        return view;
    }

    /**
     * 设置各个View监听器
     */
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
    private void initBookViews() {
        initBookView(mBookView1);
        initBookView(mBookView2);
        initBookView(mBookView3);
        initBookView(mBookView4);
        initBookView(mBookView5);
        initBookView(mBookView6);
    }

    private void findViews(View view) {
        mBookView1 = (BookView) view.findViewById(R.id.bookViewSix1);
        mBookView2 = (BookView) view.findViewById(R.id.bookViewSix2);
        mBookView3 = (BookView) view.findViewById(R.id.bookViewSix3);
        mBookView4 = (BookView) view.findViewById(R.id.bookViewSix4);
        mBookView5 = (BookView) view.findViewById(R.id.bookViewSix5);
        mBookView6 = (BookView) view.findViewById(R.id.bookViewSix6);
    }
}
