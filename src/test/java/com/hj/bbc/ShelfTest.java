/*
 * Robolectric tests that drive MainActivity's book shelf against the shared test server from
 * AppTest. They cover the first launch with its guide, ad and back-key toast, then download,
 * unpack and delete, pause and resume, failure and retry, the checks made before a download, the
 * four- and six-slot page layouts, cover backgrounds and the database upgrade. Slots are reached
 * through book(id), slot state through status(id) and the download manager's record through
 * row(id). Downloads run off the main thread, so dependent steps poll with waitFor and idle the
 * main looper before asserting, letting posted UI updates land first.
 */
package com.hj.bbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.ui.BookView;
import com.hj.bbc.util.PrefUtil;
import com.hj.bbc.util.StringUtil;
import com.hj.bbc.util.UserPreference;
import com.sellatec.download.DownloadStatus;
import com.sellatec.download.Downloads;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class ShelfTest extends AppTest {

    /**
     * The cast assumes the cover drawable is a BitmapDrawable. In these tests a downloaded slot
     * matches ConstantData.bitmapBg and a slot without its files matches bitmapBgGray.
     */
    private static Bitmap cover(BookView book) {
        return ((BitmapDrawable) book.getBookImageView().getDrawable()).getBitmap();
    }

    /**
     * Uids are the book id as a string; a null result means no download record exists for that
     * book.
     */
    private DownloadStatus.Status row(int id) {
        return main.getmDm().getStatusByUid(String.valueOf(id));
    }

    @Test
    public void firstStartGuideShelfAdAndBack() throws Exception {
        // 第一次启动前存储卡上已有解包的书
        File kept = new File(ConstantData.DOWNLOAD_DIR + "bbcbooks/res/Travel/01/text.txt");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guide is shown asynchronously, so the test waits for its close button before
        // touching it.
        waitFor(() -> main.findViewById(R.id.btnClose1) != null);
        assertEquals(3, new DbOpenHelper(main).getBookCounts(main));
        main.findViewById(R.id.btnClose1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] titles = {"Everyday", "Travel", "Business"};
        // Slots 1 to 3 hold the three books in title order, and only slot 2, whose file exists,
        // has the colour cover and status 1; slots 4 to 6 stay hidden because there are only three
        // books.
        for (int id = 1; id <= 6; id++) {
            if (id <= 3) {
                assertEquals(titles[id - 1], book(id).getBookTitleTextView().getText().toString());
                assertEquals(id == 2, cover(book(id)).sameAs(ConstantData.bitmapBg[0]));
                assertEquals(id == 2 ? 1 : 0, status(id));
            } else {
                assertEquals(View.GONE, book(id).getVisibility());
            }
        }
        // A single page-indicator dot, because all three books fit on one page.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.dotGroupButton)).getChildCount());
        ViewGroup ad = main.findViewById(R.id.library_ad);
        assertTrue(kept.exists());
        assertEquals(View.VISIBLE, ad.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The ad is laid out only after a further idle; it must sit at its parent's bottom edge,
        // below the indicator dots.
        assertEquals(((View) ad.getParent()).getHeight(), ad.getBottom());
        assertTrue(main.findViewById(R.id.dotGroupButton).getBottom() <= ad.getTop());
        // The close control is the last child, so it is drawn above the rest of the ad.
        View close = ad.getChildAt(ad.getChildCount() - 1);   // 最上层
        assertEquals("关闭", ((TextView) close).getText().toString());
        close.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        // Closing the ad stores today's date as yyyyMMdd, and the second launch below checks that
        // this keeps the ad hidden.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), PrefUtil.getAdDate(main));
        // The first back press only shows a toast and does not leave.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // 第二次启动：不再有引导页，广告今天不再出现
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for either view means a reappearing guide fails the assertNull below instead of
        // timing out.
        waitFor(() -> main.findViewById(R.id.dotGroupButton) != null || main.findViewById(R.id.btnClose1) != null);
        assertNull(main.findViewById(R.id.btnClose1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.library_ad).getVisibility());
    }

    @Test
    public void downloadUnpackAndDelete() {
        startShelf();
        assertEquals("Everyday", book(1).getBookTitleTextView().getText().toString());
        downloadBook(1);
        File folder = new File(ConstantData.DOWNLOAD_DIR + "bbcbooks/res/Everyday");
        assertTrue(new File(folder, "01/audio.hjmp3").exists());
        assertTrue(cover(book(1)).sameAs(ConstantData.bitmapBg[0]));
        // A long press on the cover reveals the delete button.
        book(1).getBookImageView().performLongClick();
        assertEquals(View.VISIBLE, book(1).findViewById(R.id.buttonDelete).getVisibility());
        book(1).findViewById(R.id.buttonDelete).performClick();
        // Deletion finishes asynchronously, so the test waits for status 0 and the grey cover
        // before checking that the folder is gone.
        waitFor(() -> status(1) == 0 && cover(book(1)).sameAs(ConstantData.bitmapBgGray[0]));
        assertFalse(folder.exists());
    }

    @Test
    public void pauseAndResumeFinishTheSameFile() {
        // The test relies on held book responses to keep the transfer open, so the pause arrives
        // mid-download.
        server.holdBooks();
        startShelf();
        tapDownload(book(1));
        confirmDialog();
        waitFor(() -> server.bookRanges().size() == 1);   // 下载线程已在读服务器的回答
        // Tapping the cover of a downloading slot exposes the pause button.
        book(1).getBookImageView().performClick();
        book(1).findViewById(R.id.buttonPause).performClick();
        assertEquals("已暂停", ShadowToast.getTextOfLatestToast());
        server.releaseBooks();
        waitFor(() -> row(1).mCurrentBytes > 0);           // 线程已停下并记下已下载的字节
        shadowOf(Looper.getMainLooper()).idle();
        DownloadStatus.Status paused = row(1);
        // The paused record keeps its partial byte count, the seek bar keeps its progress, and the
        // slot is not yet marked downloaded.
        assertEquals(DownloadManager.STATUS_PAUSED, paused.mStatus);
        assertTrue(paused.mCurrentBytes < paused.mTotalBytes);
        assertTrue(book(1).getmDownloadSeekBar().getProgress() > 0);
        assertEquals(0, status(1));

        book(1).getBookImageView().performClick();
        book(1).getDownloadButton().performClick();
        waitFor(() -> status(1) == 1);
        // The server saw two requests, the first without a Range header (recorded as empty) and
        // the second resuming at the paused count; for example, 102400 bytes paused gives
        // "bytes=102400-".
        assertEquals(Arrays.asList("", "bytes=" + paused.mCurrentBytes + "-"), server.bookRanges());
        assertTrue(new File(ConstantData.DOWNLOAD_DIR + "bbcbooks/res/Everyday/01/audio.hjmp3").exists());
    }

    @Test
    public void serverErrorReturnsSlotToUnready() {
        server.failBooks(true);
        startShelf();
        failThenRetryBookOne();
    }

    /** With failBooks on: the download fails, the slot is unready again and a retry downloads it. */
    private void failThenRetryBookOne() {
        tapDownload(book(1));
        confirmDialog();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the slot returns to unready and its seek bar is hidden.
        assertEquals(BookView.Mode.unready, book(1).getMode());
        assertEquals(View.GONE, book(1).getmDownloadSeekBar().getVisibility());
        // Failures are switched off before the retry, so the same slot must now download
        // successfully.
        server.failBooks(false);
        downloadBook(1);
    }

    @Test
    public void statusWithoutATotalShowsNoProgress() {
        server.failBooks(true);
        startShelf();
        tapDownload(book(1));
        confirmDialog();
        // Waiting for the failed record ensures that download row 1 exists before it is rewritten.
        waitFor(() -> row(1) != null && row(1).mStatus == DownloadManager.STATUS_FAILED);
        // 第一条下载记录重新等待中，总大小还未知（0）
        ContentValues waiting = new ContentValues();
        waiting.put("status", 190);
        waiting.put("total_bytes", 0);
        // The row is rewritten through the content resolver, and idling delivers the change to the
        // shelf; with a total of 0 the seek bar must stay at 0.
        main.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.getContentUri(), 1),
                waiting, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, book(1).getmDownloadSeekBar().getProgress());
    }

    @Test
    public void leavingTheShelfDuringADownloadStillUnpacksIt() {
        server.holdBooks();
        startShelf();                                      // 引导页已看过
        // A controller is kept so that this activity can be torn down while the download is still
        // held.
        ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class).setup();
        main = shelf.get();
        waitFor(() -> book(1) != null && book(1).getBookImageView().getDrawable() != null);
        tapDownload(book(1));
        confirmDialog();
        waitFor(() -> server.bookRanges().size() == 1);
        // The activity is destroyed before the server responds, yet the download must still finish
        // and unpack.
        shelf.pause().stop().destroy();
        server.releaseBooks();
        waitFor(() -> status(1) == 1);
        assertTrue(new File(ConstantData.DOWNLOAD_DIR + "bbcbooks/res/Everyday/01/audio.hjmp3").exists());
    }

    @Test
    public void loginCardAndSpaceChecksStartNothing() {
        startShelf();
        // Book 3 needs a login, so the login dialog appears with the book number 3 in its message.
        tapDownload(book(3));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(main.getString(R.string.loginFirst), 3),
                shadowOf(login).getMessage().toString());

        // With storage removed, the tap stops at the card check and shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tapDownload(book(1));
        assertEquals(main.getString(R.string.conNotFindSDCard), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted again, but with only 2000 available blocks out of 100000, which is too little
        // room for book 2.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2000, 2000);
        tapDownload(book(2));
        assertEquals("不好意思哦，您的手机SD卡可用空间太小啦", ShadowToast.getTextOfLatestToast());

        // The latest dialog is still the login one, so neither failed check opened a size dialog.
        assertSame(login, ShadowDialog.getLatestDialog());   // 没有出现大小对话框
        // None of the three taps created a download record.
        for (int id = 1; id <= 3; id++) {
            assertNull(row(id));
        }
    }

    @Test
    public void pageTypeTwoShowsFourAPageAndDownloads() {
        startShelf();
        // The page type is saved and the shelf restarted, because the layout is chosen at start.
        UserPreference.VALUE_BOOK_PAGE_TYPE = 2;
        UserPreference.savePreference(main);
        startShelf();
        // Type 2 uses the four-slot layout: there is no six-slot view, slot 3 is visible and slot
        // 4 is hidden.
        assertNull(main.findViewById(R.id.bookViewSix1));
        assertEquals(View.VISIBLE, book(3).getVisibility());
        assertEquals(View.GONE, book(4).getVisibility());
        // An undownloaded slot shows the very same grey bitmap instance, not just an equal copy.
        assertSame(ConstantData.bitmapBgGray[0], cover(book(1)));
        server.failBooks(true);
        failThenRetryBookOne();
        assertTrue(cover(book(1)).sameAs(ConstantData.bitmapBg[0]));
    }

    @Test
    public void otherPageTypeShowsSixAPage() {
        startShelf();
        // Type 3 falls back to the six-slot layout, where slot 6 is empty and hidden.
        UserPreference.VALUE_BOOK_PAGE_TYPE = 3;
        UserPreference.savePreference(main);
        startShelf();
        assertEquals("Everyday", book(1).getBookTitleTextView().getText().toString());
        assertEquals(View.GONE, book(6).getVisibility());
    }

    @Test
    public void backgroundSlotsAndDatabaseUpgrade() {
        startShelf();
        DbOpenHelper helper = new DbOpenHelper(main);
        SQLiteDatabase db = DbOpenHelper.getReadableSqlitebase(main);
        // Giving book 3 a different background file makes it take the second background index.
        db.execSQL("update tbl_books set book_bg = ? where _id = 3", new Object[] {"cover_gray.png"});
        Map<Integer, Integer> map = helper.getBookBgMap(main);   // 背景 a, a, b
        // The map is keyed by slot index 0 to 2, and its values are the background indexes 0, 0
        // and 1.
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(map.get(0), map.get(1), map.get(2)));
        assertNotNull(ConstantData.bitmapBg[1]);
        // Upgrading from version 1 to 2 leaves the book table empty.
        helper.onUpgrade(db, 1, 2);
        assertEquals(0, helper.getBookCounts(main));
    }

    @Test
    public void bookToNameReadsThePartAfterTheUnderscore() {
        // The number after the underscore is returned, and a string with no underscore yields 0.
        assertEquals(7, new StringUtil().getBookToName("3_7"));
        assertEquals(0, new StringUtil().getBookToName("3"));
    }
}
