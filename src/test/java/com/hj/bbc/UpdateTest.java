/*
 * Robolectric tests for the update check run at shelf start. The test server advertises a latest
 * version and a note, the shelf shows a dialog titled with findNewVersion, and confirming it
 * downloads the package under uid UPDATE11.0, posts a completion notification and starts the
 * package installer on the file. Confirming again after a restart must reuse the file already on
 * disk, which the test proves by stopping the server first. Cancelling closes the dialog and
 * starts no download.
 */
package com.hj.bbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

public class UpdateTest extends AppTest {

    @Test
    public void newerVersionDownloadsAndOpensInstaller() {
        // Version 11 counts as newer, while version 10 in the other test produces no dialog.
        server.latest(11, "Faster pages");
        startShelf();
        AlertDialog dialog = updateDialog();
        assertEquals("Faster pages", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent installer = app.getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), "HJApp/BBC英语");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The whole 8192-byte package body from the test server must be on disk.
        assertEquals(8192, apk.length());
        assertEquals(apk.getPath(), main.getmDm().getStatusByUid("UPDATE11.0").mFileName);
        Notification done = shadowOf(main.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("BBC英语更新程序", shadowOf(done).getContentTitle().toString());
        assertEquals("下载完成", shadowOf(done).getContentText().toString());

        // 重新启动后再次更新：已下载的文件直接交给安装程序，不再下载
        startShelf();
        AlertDialog again = updateDialog();
        // With the server stopped, no new download could succeed, so reaching the installer shows
        // that the existing file was reused.
        server.stop();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.fromFile(apk), app.getNextStartedActivity().getData());
    }

    @Test
    public void sameVersionShowsNothingAndCancelCloses() {
        server.latest(10, "");
        startShelf();
        // Without waiting for the check, the assertion below could pass before any dialog had a
        // chance to appear.
        checkDone();
        assertFalse(isUpdateDialog(ShadowAlertDialog.getLatestAlertDialog()));

        server.latest(11, "");
        startShelf();
        AlertDialog dialog = updateDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancelling must not create the update's download record.
        assertNull(main.getmDm().getStatusByUid("UPDATE11.0"));
    }

    /** Waits until CheckUpdate (queued on AsyncTask's serial executor) has run and posted. */
    private static void checkDone() {
        AtomicBoolean done = new AtomicBoolean();
        // Tasks on the serial executor run in order, so this marker runs only after the earlier
        // check has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // Idling runs whatever the finished check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog updateDialog() {
        waitFor(() -> isUpdateDialog(ShadowAlertDialog.getLatestAlertDialog()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean isUpdateDialog(AlertDialog dialog) {
        // Requiring isShowing keeps an earlier, dismissed update dialog from matching.
        return dialog != null && dialog.isShowing()
                && main.getString(R.string.findNewVersion).equals(shadowOf(dialog).getTitle().toString());
    }
}
