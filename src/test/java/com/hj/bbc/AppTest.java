package com.hj.bbc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.ui.BookView;
import com.hj.bbc.util.UserPreference;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/** The device's part (a mounted card with free space), the stand-in server, and the shelf. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected MainActivity main;

    @Before
    public void device() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block counts are total, free and available, so the card is half free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // 每个测试的存储卡是新目录；静态的下载目录跟着它走
        ConstantData.DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/HJApp/";
        ConstantData.hasLogin = false;
        // 数据库和设置留在静态字段里，跨测试保留；每个测试的应用数据是新的，按新装的应用算
        DbOpenHelper.mSqLiteDatabase = null;
        UserPreference.VALUE_APP_FIRST_OPEN = true;
        UserPreference.VALUE_BOOK_PAGE_TYPE = 1;
        UserPreference.VALUE_SETTING_TEXTSIZE = 18;
        UserPreference.VALUE_SETTING_SPACING = 7;
        UserPreference.VALUE_SETTING_PLAY_MODE = 0;
        server = new StubServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 20 ms, that is 20 s. Idling comes before sleeping so posted
        // main-thread work runs first.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Asserting after the loop makes a timeout fail here instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts MainActivity as the launcher does, closes the guide and waits for the shelf. */
    protected MainActivity startShelf() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guide shows on a first open and the shelf otherwise; either ends the wait.
        waitFor(() -> main.findViewById(R.id.btnClose1) != null || main.findViewById(R.id.dotGroupButton) != null);
        if (main.findViewById(R.id.btnClose1) != null) {
            main.findViewById(R.id.btnClose1).performClick();
        }
        // The shelf counts as ready only once the first cover's picture is set.
        waitFor(() -> book(1) != null && book(1).getBookImageView().getDrawable() != null);
        return main;
    }

    /** The shelf tile of a book (1-based id) on the first page. */
    protected BookView book(int id) {
        int[] six = {R.id.bookViewSix1, R.id.bookViewSix2, R.id.bookViewSix3,
                R.id.bookViewSix4, R.id.bookViewSix5, R.id.bookViewSix6};
        int[] four = {R.id.bookViewFour1, R.id.bookViewFour2, R.id.bookViewFour3, R.id.bookViewFour4};
        // The six-book layout is tried first. In the four-book layout, ids 5 and 6 throw
        // ArrayIndexOutOfBoundsException.
        View v = main.findViewById(six[id - 1]);
        return (BookView) (v != null ? v : main.findViewById(four[id - 1]));
    }

    protected int status(int id) {
        return new DbOpenHelper(main).getBookStatus(main, id);
    }

    /** Taps the gray cover, the download button and the size dialog's 下载. */
    protected void tapDownload(BookView book) {
        book.getBookImageView().performClick();
        book.getDownloadButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void confirmDialog() {
        // The cast fails if the latest dialog is not an AlertDialog, for example a ProgressDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads a book from the stand-in server and waits until it is unpacked (status 1). */
    protected void downloadBook(int id) {
        tapDownload(book(id));
        confirmDialog();
        waitFor(() -> status(id) == 1);
    }
}
