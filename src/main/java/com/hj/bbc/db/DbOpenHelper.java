/*
 * Stores a catalog of books, the topics of each book and the content fragments under each topic in
 * a three-table SQLite database, and reads them back for the app. The schema is built in onCreate
 * and rebuilt empty in onUpgrade. Every query and insert method first refreshes the shared static
 * handle mSqLiteDatabase through getReadableSqlitebase or getWriteableSqlitebase, so all callers
 * share one open connection until it is closed. insertBooks fills the book table once,
 * insertContent writes one book's topics and fragments, and checkSDCardFile sets each book's
 * status from folders on external storage. getBookBgMap loads background bitmaps into the static
 * arrays in ConstantData.
 */
package com.hj.bbc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import com.hj.bbc.ConstantData;
import com.hj.bbc.module.Book;
import com.hj.bbc.module.Books;
import com.hj.bbc.module.Content;
import com.hj.bbc.module.Topic;
import com.hj.bbc.module.XmlFragment;
import com.hj.bbc.util.FileUtil;
import com.hj.bbc.util.UserPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the table and column names, the create statements and all read and write methods; the
 * instance methods share the static connection rather than this instance's own helper state.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "ContentFrame.db";// 数据库名称
    public static final String DB_TBL_BOOK = "tbl_books";
    protected static final String DB_TBL_BOOK_TOCS = "tbl_book_tocs";
    protected static final String DB_TBL_TOC_FRAGMENTS = "tbl_toc_fragments";

    public static final int DB_VERSION = 1;// 数据库版本
    /**
     * Shared by every instance and every method: each method reassigns it from one of the two
     * getters, which hand back this same object while it is open, so a handle first opened for
     * reading is also the one later writes use.
     */
    public static SQLiteDatabase mSqLiteDatabase;
    /**
     * Replaced with a new helper each time the shared handle has to be opened again; only the
     * getters touch it.
     */
    private static DbOpenHelper mDbOpenHelper;

    /**
     * Passes a null cursor factory with the fixed name and version; opening the database for the
     * first time triggers onCreate.
     */
    public DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }

    /**
     * Column names for the book table; _ID comes from BaseColumns and is the autoincrement key
     * that every lookup "by book id" in this class matches against.
     */
    public static class BOOK_COLUMNS implements BaseColumns {
        public static final String NAME = "name";
        public static final String BOOK_BG = "book_bg";
        public static final String BOOK_BG_GRAY = "book_bg_gray";
        public static final String CONTETN_NAME = "content_name";
        public static final String DOWNLOAD_URL = "download_url";
        public static final String STATUS = "status";
        public static final String NEED_LOGIN = "need_login";
        public static final String BOOK_SIZE = "book_size";
        public static final String ID = "book_id";

    }

    /**
     * Column names for the topic table, one row per topic; BOOK_ID holds the book table's _ID, and
     * both the create statement and the queries take the strings from here.
     */
    public static class BOOK_TOCS_COLUMNS implements BaseColumns {
        public static final String BOOK_ID = "book_id";
        public static final String TILTE = "title";
        public static final String TRANSLATE = "translate";
        public static final String DESCRIPTION = "decription";
    }

    /**
     * Column names for the fragment table; BOOK_ID and TOC_ID together select the fragments of one
     * topic, as getFragments does.
     */
    public static class BOOK_FRAGMENTS_COLUMNS implements BaseColumns {
        public static final String BOOK_ID = "book_id";
        public static final String TOC_ID = "toc_id";
        public static final String FRAGMENT_TYPE = "fragment_type";
        public static final String HEADER_IMG = "header_img";
        public static final String SOUND = "sound";
        public static final String TILTE = "title";
        public static final String CONTENT = "content";
        public static final String COLOR_TRANS_LINES = "color_trans_lines";
    }

    // 创建book表
    private static final String DB_CREATE_TBL_BOOK = "CREATE TABLE " + DB_TBL_BOOK + "(" +
            BOOK_COLUMNS._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_COLUMNS.NAME + " VARCHAR(100) NOT NULL," +
            BOOK_COLUMNS.CONTETN_NAME + " VARCHAR(100)  NOT NULL," +
            BOOK_COLUMNS.STATUS + " INTEGER ," +
            BOOK_COLUMNS.BOOK_SIZE + " VARCHAR(20)  NOT NULL," +
            BOOK_COLUMNS.BOOK_BG + " VARCHAR(100)  NOT NULL," +
            BOOK_COLUMNS.BOOK_BG_GRAY + " VARCHAR(100)  NOT NULL," +
            BOOK_COLUMNS.NEED_LOGIN + " INTEGER ," +
            BOOK_COLUMNS.DOWNLOAD_URL + " VARCHAR(500)" + ");";

    // 创建book 与 toc 关联表
    private static final String DB_CREATE_TBL_BOOK_TOCS = "CREATE TABLE " + DB_TBL_BOOK_TOCS + "(" +
            BOOK_TOCS_COLUMNS._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_TOCS_COLUMNS.BOOK_ID + " INTEGER NOT NULL," +
            BOOK_TOCS_COLUMNS.TILTE + " VARCHAR(100) NOT NULL," +
            BOOK_TOCS_COLUMNS.TRANSLATE + " VARCHAR(200) ,"+

            BOOK_TOCS_COLUMNS.DESCRIPTION + " VARCHAR(200) " +
            ");";

    // 创建toc 与 fragment 关联表
    private static final String DB_CREATE_TBL_BOOK_FRAGMENTS = "CREATE TABLE " + DB_TBL_TOC_FRAGMENTS + "(" +
            BOOK_FRAGMENTS_COLUMNS._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_FRAGMENTS_COLUMNS.BOOK_ID + " INTEGER NOT NULL," +
            BOOK_FRAGMENTS_COLUMNS.TOC_ID + "  INTEGER NOT NULL ," +
            BOOK_FRAGMENTS_COLUMNS.TILTE + " VARCHAR(100) NOT NULL ," +
            BOOK_FRAGMENTS_COLUMNS.CONTENT + " VARCHAR(100) NOT NULL," +
            BOOK_FRAGMENTS_COLUMNS.FRAGMENT_TYPE + "  INTEGER NOT NULL ," +
            BOOK_FRAGMENTS_COLUMNS.HEADER_IMG + " VARCHAR(100) ," +
            BOOK_FRAGMENTS_COLUMNS.SOUND + "  VARCHAR(100) ," +
            BOOK_FRAGMENTS_COLUMNS.COLOR_TRANS_LINES + " INTEGER" + ");";

    /**
     * Runs only when the database file does not exist yet; creates the three tables, which declare
     * no foreign keys, so links between them exist only through the ids the insert methods write.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_TBL_BOOK);
        db.execSQL(DB_CREATE_TBL_BOOK_TOCS);
        db.execSQL(DB_CREATE_TBL_BOOK_FRAGMENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the three tables and creates them again, empty.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TBL_BOOK + ";");
        db.execSQL("DROP TABLE IF EXISTS " + DB_TBL_BOOK_TOCS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + DB_TBL_TOC_FRAGMENTS + ";");
        // Re-creates the tables after the drops; the book table is then empty, so the next
        // insertBooks call fills it again.
        onCreate(db);

    }

    /**
     * [获取所有的书]
     */
    public List<Book> getBooks(Context context) {
        // Reads every book row into a Book; an empty table makes moveToFirst false and yields an
        // empty list.
        mSqLiteDatabase = getReadableSqlitebase(context);
        List<Book> booklist = new ArrayList<Book>();
        // Null arguments select all columns and all rows with no ORDER BY, so list order is
        // whatever SQLite returns.
        Cursor cursor = mSqLiteDatabase.query(DB_TBL_BOOK, null,
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // The loop runs getCount times and advances with moveToNext at the end of each pass,
            // so it visits each row once.
            for (int i = 0; i < cursor.getCount(); i++) {
                Book book = new Book();

                book.setContentName(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.CONTETN_NAME)));
                book.setDownloadUrl(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.DOWNLOAD_URL)));
                book.setName(cursor.getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.NAME)));
                // need_login and status are INTEGER columns but are read as strings here, so a
                // stored 1 arrives as "1".
                book.setNeedLogin(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.NEED_LOGIN)));
                book.setStatus(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.STATUS)));
                book.setBookSize(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_SIZE)));
                book.setBookBg(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_BG)));
                book.setBookBgGray(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_BG_GRAY)));

                booklist.add(book);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return booklist;
    }

    /**
     * [获取书的状态]
     */
    public int getBookStatus(Context context, int id) {
        // Returns the status of the book whose _id matches, or 0 when no such row exists; 0 is
        // also the value checkSDCardFile writes for a book with no files, so a missing book reads
        // the same as an absent download.
        mSqLiteDatabase = getReadableSqlitebase(context);
        int status = 0;
        Cursor cursor = mSqLiteDatabase.rawQuery("select " + BOOK_COLUMNS.STATUS
                + " from " + DB_TBL_BOOK + " where " + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            // A NULL status column reads as 0 through getInt.
            status = cursor.getInt(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.STATUS));
        }
        cursor.close();
        return status;
    }

    /**
     * [获取书是否需要登录的状态]
     */
    public int getBookNeedLoginStatus(Context context, int id) {
        // Same pattern as getBookStatus for the need_login column: 0 when the id has no row or the
        // value is NULL.
        mSqLiteDatabase = getReadableSqlitebase(context);
        int status = 0;
        Cursor cursor = mSqLiteDatabase.rawQuery("select " + BOOK_COLUMNS.NEED_LOGIN
                + " from " + DB_TBL_BOOK + " where " + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.NEED_LOGIN));
        }
        cursor.close();
        return status;
    }

    /**
     * [获取所有书的主题]
     */
    public List<Topic> getTopics(int id, Context context) {
        // Returns title, translation and description for each topic whose book_id equals id; the
        // topic's own _id is not selected, so the Topic objects carry no row id.
        mSqLiteDatabase = getReadableSqlitebase(context);
        List<Topic> topiclist = new ArrayList<Topic>();
        Cursor cursor = mSqLiteDatabase.rawQuery("select " + BOOK_TOCS_COLUMNS.TILTE + ","
                + BOOK_TOCS_COLUMNS.TRANSLATE + " , " +
                BOOK_TOCS_COLUMNS.DESCRIPTION + " from "
                + DB_TBL_BOOK_TOCS + " where " + BOOK_TOCS_COLUMNS.BOOK_ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                Topic topic = new Topic();
                topic.setTitle(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_TOCS_COLUMNS.TILTE)));
                topic.setTranslate(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_TOCS_COLUMNS.TRANSLATE)));
                topic.setDescription(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_TOCS_COLUMNS.DESCRIPTION)));
                topiclist.add(topic);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return topiclist;
    }

    /**
     * [通过书主题获取所有fragment]
     */
    public List<XmlFragment> getFragments(int b_id, int t_id, Context context) {
        // Returns the fragments matching both ids; t_id is compared with toc_id, which
        // insertContent sets to the topic's 1-based position in its book, not to the topic row's
        // _id. Example: the third topic of a book has toc_id 3.
        mSqLiteDatabase = getReadableSqlitebase(context);
        List<XmlFragment> fragmentlist = new ArrayList<XmlFragment>();
        Cursor cursor = mSqLiteDatabase.rawQuery("select " + BOOK_FRAGMENTS_COLUMNS.TILTE
                + "," + BOOK_FRAGMENTS_COLUMNS.CONTENT + " , "
                + BOOK_FRAGMENTS_COLUMNS.FRAGMENT_TYPE
                + " , "
                + BOOK_FRAGMENTS_COLUMNS.HEADER_IMG + " , "
                + BOOK_FRAGMENTS_COLUMNS.COLOR_TRANS_LINES + " , "
                + BOOK_FRAGMENTS_COLUMNS.SOUND + " from " + DB_TBL_TOC_FRAGMENTS
                + " where " + BOOK_FRAGMENTS_COLUMNS.BOOK_ID + "=?" + " and "
                + BOOK_FRAGMENTS_COLUMNS.TOC_ID + " =?",
                new String[]{
                        String.valueOf(b_id), String.valueOf(t_id)
                });
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                XmlFragment xmlFragment = new XmlFragment();
                xmlFragment.setContent(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_FRAGMENTS_COLUMNS.CONTENT)));
                xmlFragment.setFragmentTitle(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_FRAGMENTS_COLUMNS.TILTE)));

                xmlFragment.setSound(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_FRAGMENTS_COLUMNS.SOUND)));
                // fragment_type and color_trans_lines are INTEGER columns read as strings, so type
                // 2 becomes "2".
                xmlFragment.setFragmentType(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_FRAGMENTS_COLUMNS.FRAGMENT_TYPE)));

                // 加载头部图片
                xmlFragment.setHeaderImg(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_FRAGMENTS_COLUMNS.HEADER_IMG)));

                xmlFragment.setColorTransLines(cursor.getString(cursor
                        .getColumnIndexOrThrow(BOOK_FRAGMENTS_COLUMNS.COLOR_TRANS_LINES)));

                fragmentlist.add(xmlFragment);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return fragmentlist;
    }

    /**
     * [获取书本的数量]
     */
    public int getBookCounts(Context context) {
        // Counts book rows by selecting only _id; checkSDCardFile walks ids 1 up to this count.
        mSqLiteDatabase = getReadableSqlitebase(context);
        Cursor cursor = mSqLiteDatabase.query(DB_TBL_BOOK,
                new String[]{
                        BOOK_COLUMNS._ID
                }, null, null, null, null, null);

        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /**
     * [获取书的名字]
     */
    public String getBookName(int id, Context context) {
        // Returns the name for a book _id, or "" when no row matches.
        mSqLiteDatabase = getReadableSqlitebase(context);
        String name = "";
        Cursor cursor = mSqLiteDatabase.rawQuery("select " + BOOK_COLUMNS.NAME
                + " from " + DB_TBL_BOOK + " where " + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.NAME));
        }
        cursor.close();
        return name;
    }

    /**
     * [获取书的大小]
     */
    public String getBookSize(int id, Context context) {
        // Returns the stored size text for a book _id, or "" when no row matches.
        mSqLiteDatabase = getReadableSqlitebase(context);
        String size = "";
        Cursor cursor = mSqLiteDatabase.rawQuery("select "
                + BOOK_COLUMNS.BOOK_SIZE + " from " + DB_TBL_BOOK + " where "
                + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            size = cursor.getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_SIZE));
        }
        cursor.close();
        return size;
    }

    /**
     * [获取书的头像和标题的图片]
     */
    public Bitmap getBookBg(int id, Context context) {
        // Looks up the background file name for a book _id and loads it from the app's assets
        // under "book_bg/".
        mSqLiteDatabase = getReadableSqlitebase(context);
        String bookBg = "";
        Cursor cursor = mSqLiteDatabase.rawQuery("select "
                + BOOK_COLUMNS.BOOK_BG + " from " + DB_TBL_BOOK + " where "
                + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            bookBg = cursor.getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_BG));
        }
        // The name was already copied out of the cursor, so loading before close reads nothing
        // more from it.
        Bitmap bookBgBitmap = FileUtil.getImageFromAssetsFile("book_bg/"
                + bookBg, context);
        cursor.close();
        return bookBgBitmap;
    }

    /**
     * [加载所有书的背景图片(含灰色), 返回书序号到背景图片序号的映射]
     */
    public Map<Integer, Integer> getBookBgMap(Context context) {
        // Builds a map from each row's 0-based position in query order (not its _id) to a slot in
        // ConstantData.bitmapBg and bitmapBgGray, loading each run of consecutive rows with the
        // same background only once. Only neighbouring rows are merged: backgrounds a, b, a give
        // {0:0, 1:1, 2:2}.
        Log.e("getBookBgMaptart", "getBookBgMapStart");
        mSqLiteDatabase = getReadableSqlitebase(context);
        String bookBg = "";
        String bookBgGray = "";
        Cursor cursor = mSqLiteDatabase.query(DB_TBL_BOOK, new String[]{
                BOOK_COLUMNS.BOOK_BG, BOOK_COLUMNS.BOOK_BG_GRAY
        }, null, null, null, null, null);
        int rows = cursor.getCount();
        // Replaces the static arrays on each call, sized to the row count; when rows share slots,
        // the trailing slots are never filled and stay null.
        ConstantData.bitmapBg = new Bitmap[rows];
        ConstantData.bitmapBgGray = new Bitmap[rows];
        String[] bookBgStrings = new String[rows];
        Map<Integer, Integer> bookBgDrawableMap = new HashMap<Integer, Integer>();

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                bookBg = cursor.getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_BG));
                bookBgGray = cursor
                        .getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_BG_GRAY));
                bookBgStrings[i] = bookBg;
                // The first row always takes slot 0 and loads both bitmaps.
                if (i == 0) {
                    bookBgDrawableMap.put(i, i);
                    ConstantData.bitmapBg[i] = FileUtil.getImageFromAssetsFile(
                            "book_bg/" + bookBg, context);
                    ConstantData.bitmapBgGray[i] = FileUtil.getImageFromAssetsFile(
                            "book_bg/" + bookBgGray, context);
                } else if (bookBg.equals(bookBgStrings[i - 1])) {
                    // A background name equal to the previous row's reuses that row's slot without
                    // loading; the gray name is not compared, so the gray bitmap stays the one
                    // loaded for the first row of the run.
                    bookBgDrawableMap.put(i, bookBgDrawableMap.get(i - 1));

                } else {
                    // A new background name gets the previous index plus one, and its bitmaps go
                    // into that slot. Example: backgrounds a, a, b give the map {0:0, 1:0, 2:1},
                    // with the bitmaps in slots 0 and 1.
                    bookBgDrawableMap.put(i, bookBgDrawableMap.get(i - 1) + 1);
                    ConstantData.bitmapBg[bookBgDrawableMap.get(i)] = FileUtil.getImageFromAssetsFile(
                            "book_bg/" + bookBg, context);
                    ConstantData.bitmapBgGray[bookBgDrawableMap.get(i)] = FileUtil.getImageFromAssetsFile(
                            "book_bg/" + bookBgGray, context);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        Log.e("getBookBgMapEnd", "getBookBgMapEnd");
        return bookBgDrawableMap;

    }

    /**
     * [获取书的头像和标题的图片(灰色)]
     */
    public Bitmap getBookBgGray(int id, Context context) {
        // Gray counterpart of getBookBg, reading book_bg_gray; here the cursor is closed before
        // the asset is loaded.
        mSqLiteDatabase = getReadableSqlitebase(context);
        String bookBgGray = "";
        Cursor cursor = mSqLiteDatabase.rawQuery("select "
                + BOOK_COLUMNS.BOOK_BG_GRAY + " from " + DB_TBL_BOOK + " where "
                + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            bookBgGray = cursor.getString(cursor.getColumnIndexOrThrow(BOOK_COLUMNS.BOOK_BG_GRAY));
        }
        cursor.close();
        Bitmap bookBgGrayBitmap = FileUtil.getImageFromAssetsFile(
                "book_bg/" + bookBgGray, context);
        return bookBgGrayBitmap;
    }

    /**
     * [获取书的下载地址]
     */
    public String getBookUrl(int id, Context context) {
        // Returns the download URL for a book _id, or "" when no row matches.
        mSqLiteDatabase = getReadableSqlitebase(context);
        String downloadUrl = "";
        Cursor cursor = mSqLiteDatabase.rawQuery("select "
                + BOOK_COLUMNS.DOWNLOAD_URL + " from " + DB_TBL_BOOK + " where "
                + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursor.moveToFirst()) {
            downloadUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow(BOOK_COLUMNS.DOWNLOAD_URL));
        }
        cursor.close();
        return downloadUrl;
    }

    /**
     * Returns the content name for a book _id, or "" when no row matches.
     */
    public String getContentName(int id, Context context) {
        mSqLiteDatabase = getReadableSqlitebase(context);
        String contentName = "";
        Cursor cursorgetContentName = mSqLiteDatabase.rawQuery("select "
                + BOOK_COLUMNS.CONTETN_NAME + " from " + DB_TBL_BOOK + " where "
                + BOOK_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursorgetContentName.moveToFirst()) {
            contentName = cursorgetContentName.getString(cursorgetContentName
                    .getColumnIndexOrThrow(BOOK_COLUMNS.CONTETN_NAME));
        }
        cursorgetContentName.close();
        return contentName;
    }

    /**
     * True when at least one topic row carries this book id; insertContent writes those rows, so a
     * book counts as parsed once its content has one or more topics stored, and content with no
     * topics leaves it false.
     */
    public boolean checkIsBookContentXmlParsed(Context context, int bookId) {
        mSqLiteDatabase = getReadableSqlitebase(context);
        boolean isParsed = false;
        Cursor cursor = mSqLiteDatabase.rawQuery("select "
                + BOOK_TOCS_COLUMNS.BOOK_ID + " from " + DB_TBL_BOOK_TOCS + " where "
                + BOOK_TOCS_COLUMNS.BOOK_ID + "=?", new String[]{
                String.valueOf(bookId)
        });
        if (cursor.getCount() > 0) {
            isParsed = true;
        }
        cursor.close();
        return isParsed;
    }

    /**
     * Looks a topic up by the topic table's _id, not by the per-book position stored in the
     * fragments' toc_id; returns "" when absent.
     */
    public String getTopicName(int id, Context context) {
        mSqLiteDatabase = getReadableSqlitebase(context);
        String topicName = "";
        Cursor cursorgetTopicName = mSqLiteDatabase.rawQuery("select "
                + BOOK_TOCS_COLUMNS.TILTE + " from " + DB_TBL_BOOK_TOCS + " where "
                + BOOK_TOCS_COLUMNS._ID + "=?", new String[]{
                String.valueOf(id)
        });
        if (cursorgetTopicName.moveToFirst()) {
            topicName = cursorgetTopicName.getString(cursorgetTopicName
                    .getColumnIndexOrThrow(BOOK_TOCS_COLUMNS.TILTE));
        }
        cursorgetTopicName.close();
        return topicName;
    }

    /**
     * Returns the topic table _id for a title within one book, or 0 when none matches; if a book
     * has two topics with the same title, the first row the cursor returns wins.
     */
    public int getTopicAutoId(String topicTitle, int bookId, Context context) {
        mSqLiteDatabase = getReadableSqlitebase(context);
        int topicId = 0;
        Cursor cursor = mSqLiteDatabase.rawQuery("select " + BOOK_TOCS_COLUMNS._ID + " from "
                + DB_TBL_BOOK_TOCS + " where " + BOOK_TOCS_COLUMNS.TILTE + "=?" + " and "
                + BOOK_TOCS_COLUMNS.BOOK_ID + "=?", new String[]{
                topicTitle, String.valueOf(bookId)
        });
        if (cursor.moveToFirst()) {
            topicId = cursor.getInt(cursor.getColumnIndexOrThrow(BOOK_TOCS_COLUMNS._ID));
        }
        cursor.close();
        return topicId;

    }

    /**
     * Reuses the shared handle while it is open; otherwise makes a new helper, opens through
     * getReadableDatabase and stores the result in the static field for every later call.
     */
    public static SQLiteDatabase getReadableSqlitebase(Context context) {
        if (mSqLiteDatabase != null && mSqLiteDatabase.isOpen()) {
            return mSqLiteDatabase;
        } else {
            mDbOpenHelper = new DbOpenHelper(context);
            mSqLiteDatabase = mDbOpenHelper.getReadableDatabase();
            return mSqLiteDatabase;
        }

    }

    /**
     * [插入本地数据库中books的信息]
     */
    public void insertBooks(Books books, Context m_cont) {
        // Opens through the writable getter, though an already open shared handle is returned as
        // is.
        mSqLiteDatabase = getWriteableSqlitebase(m_cont);
        Cursor cursor = mSqLiteDatabase.query(DB_TBL_BOOK, null,
                null, null, null, null, null);
        // Books are only inserted into an empty table; if any row exists, the whole list is
        // ignored, so book data is never refreshed here.
        if (cursor.getCount() == 0) {
            List<Book> booklist = books.getBookList();
            int size = booklist.size();
            for (int i = 0; i < size; i++) {
                // 5 is only the initial capacity; eight values are put and the map grows as
                // needed.
                ContentValues values = new ContentValues(5);
                values.put(BOOK_COLUMNS.NAME, booklist.get(i).getName());
                values.put(BOOK_COLUMNS.CONTETN_NAME, booklist.get(i).getContentName());
                values.put(BOOK_COLUMNS.DOWNLOAD_URL, booklist.get(i).getDownloadUrl());
                values.put(BOOK_COLUMNS.STATUS, booklist.get(i).getStatus());
                values.put(BOOK_COLUMNS.NEED_LOGIN, books.getBookList().get(i).getNeedLogin());
                values.put(BOOK_COLUMNS.BOOK_SIZE, books.getBookList().get(i).getBookSize());
                values.put(BOOK_COLUMNS.BOOK_BG, books.getBookList().get(i).getBookBg());
                values.put(BOOK_COLUMNS.BOOK_BG_GRAY, books.getBookList().get(i).getBookBgGray());

                // Each book gets the next autoincrement _id, so on an empty, fresh table the list
                // order gives ids 1, 2, 3, which checkSDCardFile's loop counts on.
                mSqLiteDatabase.insert(DB_TBL_BOOK, null, values);
            }
        }
        cursor.close();
    }

    /**
     * [插入books的content相关信息]
     */

    public void insertContent(Content content, Context m_cont, int id) {
        // For each topic, inserts one topic row under book id and then that topic's fragments.
        // Nothing checks for existing rows, so a second call for the same id stores every topic
        // and fragment twice; checkIsBookContentXmlParsed reports whether rows already exist.
        mSqLiteDatabase = getWriteableSqlitebase(m_cont);
        List<Topic> topicList = content.getTopicList();
        int topicCount = topicList.size();

        for (int j = 0; j < topicCount; j++) {
            ContentValues valuesTocs = new ContentValues(4);
            valuesTocs.put(BOOK_TOCS_COLUMNS.BOOK_ID, id);
            valuesTocs.put(BOOK_TOCS_COLUMNS.TILTE, topicList.get(j).getTitle());
            valuesTocs.put(BOOK_TOCS_COLUMNS.TRANSLATE, topicList.get(j).getTranslate());
            valuesTocs.put(BOOK_TOCS_COLUMNS.DESCRIPTION, topicList.get(j).getDescription());
            mSqLiteDatabase.insert(DB_TBL_BOOK_TOCS, null, valuesTocs);
            Topic topic = topicList.get(j);
            List<XmlFragment> fragmentList = topic.getFragmentList();

            int fragmentCount = fragmentList.size();
            for (int k = 0; k < fragmentCount; k++) {
                ContentValues valuesFragment = new ContentValues(8);
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.BOOK_ID, id);
                // toc_id is the topic's 1-based position in this list, the value getFragments
                // expects as t_id: the fragments of topicList.get(0) get toc_id 1.
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.TOC_ID, j + 1);
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.TILTE, fragmentList.get(k)
                        .getFragmentTitle());
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.COLOR_TRANS_LINES, fragmentList.get(k)
                        .getColorTransLines());
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.CONTENT,
                        fragmentList.get(k).getContent());
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.FRAGMENT_TYPE, fragmentList.get(k)
                        .getFragmentType());
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.HEADER_IMG, fragmentList.get(k)
                        .getHeaderImg());
                valuesFragment.put(BOOK_FRAGMENTS_COLUMNS.SOUND, fragmentList.get(k).getSound());

                mSqLiteDatabase.insert(DB_TBL_TOC_FRAGMENTS, null, valuesFragment);

            }

        }
    }

    /**
     * [更新一本书的状态]
     */
    public void updateStatus(Context context, int id, int newStatus) {
        // Binds the new status and id as arguments; an id with no row changes nothing.
        mSqLiteDatabase = getWriteableSqlitebase(context);
        mSqLiteDatabase.execSQL("update " + DbOpenHelper.DB_TBL_BOOK + " set "
                + DbOpenHelper.BOOK_COLUMNS.STATUS + " = ? where "
                + DbOpenHelper.BOOK_COLUMNS._ID + "=? ", new Object[]{
                newStatus, id
        });
    }

    /**
     * [重载已有SD卡数据]
     */
    public void checkSDCardFile(Context context) {
        // For each book id from 1 to the book count, sets status 1 when the folder named after the
        // book exists under the app's res path on external storage and contains at least one
        // entry, otherwise 0. Example: a book named X whose folder holds one file gets 1; an empty
        // or missing folder gets 0.
        Log.e("checkSDStart", "checkSDStart");
        int bookCounts = getBookCounts(context);
        String PrjName = UserPreference.VALUE_BOOKS_NAME;
        // The path is the external storage root, then "/HJApp/", then
        // UserPreference.VALUE_BOOKS_NAME, then "/res/"; the book name is appended per book below.
        String resPath = Environment.getExternalStorageDirectory().getPath() + "/HJApp/" + PrjName
                + "/res/";
        for (int i = 1; i <= bookCounts; i++) {
            String bookName = getBookName(i, context);
            String bookPath = resPath + bookName;
            File file = new File(bookPath);
            if (file.exists()) {
                if (file.list().length > 0) {
                    updateStatus(context, i, 1);
                } else {
                    updateStatus(context, i, 0);
                }
            } else {
                updateStatus(context, i, 0);
            }
        }
        Log.e("checkSDEnd", "checkSDEnd");

    }

    /**
     * Writable counterpart of getReadableSqlitebase: returns the shared handle while open,
     * otherwise opens one through getWritableDatabase and stores it in the same static field.
     */
    private SQLiteDatabase getWriteableSqlitebase(Context context) {

        if (mSqLiteDatabase != null && mSqLiteDatabase.isOpen()) {
            return mSqLiteDatabase;
        } else {
            mDbOpenHelper = new DbOpenHelper(context);
            mSqLiteDatabase = mDbOpenHelper.getWritableDatabase();
            return mSqLiteDatabase;
        }

    }

}
