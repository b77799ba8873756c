/*
 * Robolectric tests for HJDownloadManage against a local JDK HttpServer. The server returns 300 KB
 * of seeded random bytes on /file, honours open-ended Range requests with 206, and answers /error
 * with 500. One test downloads a whole file and checks the record, the bytes, the completion
 * broadcast and the notification. Another pauses and resumes through SingleDownloadBinder, with a
 * latch that stalls the first response after 100 KB so the pause lands mid-transfer. A third
 * expects a failed status. waitFor polls the manager's record while idling the main looper.
 */
package com.sellatec.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class HJDownloadManageTest {
	/**
	 * 300 * 1024 = 307200 bytes, filled in setUp.
	 */
	private final byte[] mData = new byte[300 * 1024];
	private HttpServer mServer;
	private String mBase;
	private CountDownLatch mGate;		// 不为 null 时整文件请求发完前 100KB 后等待
	private volatile String mRange;
	private Application mApp;
	private HJDownloadManage mDm;
	private DownloadStatus.Status mLast;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The fixed seed makes the data the same on every run.
		new Random(1).nextBytes(mData);
		// Port 0 lets the system choose a free port, which is read back into mBase.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/file", this::serveFile);
		mServer.createContext("/error", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
		// A pooled executor lets the resume request be served while the first response is still
		// waiting on the gate.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mApp = RuntimeEnvironment.getApplication();
		// Notifications are enabled before the manager is created; downloadsFile expects exactly
		// one.
		HJDownloadManage.setNotifyEnable(true);
		mDm = HJDownloadManage.newInstance(mApp, "com.hj.bbc");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private void serveFile(HttpExchange ex) {
		try (OutputStream out = ex.getResponseBody()) {
			String range = ex.getRequestHeaders().getFirst("Range");
			// The header is parsed as "bytes=N-" by dropping the six-character prefix and the
			// trailing dash, so "bytes=102400-" gives 102400.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
			if (range != null) mRange = range;
			// The declared length is the bytes remaining from the start offset.
			ex.sendResponseHeaders(range == null ? 200 : 206, mData.length - from);
			// With the gate set, a full request sends 102400 bytes, flushes, waits up to 10
			// seconds, then continues from byte 102400.
			if (range == null && mGate != null) {
				out.write(mData, 0, 100 * 1024);
				out.flush();
				mGate.await(10, TimeUnit.SECONDS);
				from = 100 * 1024;
			}
			out.write(mData, from, mData.length - from);
		} catch (Exception e) {
			// 客户端暂停后断开
		}
	}

	private DownloadStatus.Status waitFor(String uid, Predicate<DownloadStatus.Status> done) throws Exception {
		// Up to 300 polls 50 ms apart, about 15 seconds, before the test fails with the last
		// status.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			DownloadStatus.Status s = mDm.getStatusByUid(uid);
			if (s != null && done.test(s)) return s;
			Thread.sleep(50);
		}
		fail("uid " + uid + " status " + mDm.getStatusByUid(uid));
		return null;
	}

	@Test
	public void downloadsFile() throws Exception {
		mDm.startDownload("book1", mBase + "/file", "HJApp/test.bin", true, "test");
		// 完成广播在记录写成 STATUS_SUCCESSFUL 之后发出
		DownloadStatus.Status s = waitFor("book1", st -> st.mStatus == DownloadManager.STATUS_SUCCESSFUL && shadowOf(mApp).getBroadcastIntents()
				.stream().anyMatch(i -> "android.intent.action.hj.download.complete".equals(i.getAction())));
		File file = new File(Environment.getExternalStorageDirectory(), "HJApp/test.bin");
		assertEquals(file.getPath(), s.mFileName);
		assertEquals(mData.length, s.mTotalBytes);
		assertArrayEquals(mData, Files.readAllBytes(file.toPath()));
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void pausesAndResumes() throws Exception {
		mGate = new CountDownLatch(1);
		SingleDownloadBinder binder = new SingleDownloadBinder(mDm, mApp, "book2", mBase + "/file",
				"HJAPP/books/res/book2.hj", new SingleDownloadStatusListener() {
					@Override
					public void onDownloadStatusChange(DownloadStatus.Status status) {
						// The listener must be called on the main looper.
						assertEquals(Looper.getMainLooper(), Looper.myLooper());
						mLast = status;
					}

					@Override
					public void onClickSuccessItem(DownloadStatus.Status status) {
					}
				});
		binder.init();
		binder.sendEvent();
		waitFor("book2", st -> st.mStatus == DownloadManager.STATUS_RUNNING && st.mCurrentBytes > 0);
		binder.sendEvent();
		// The gate opens only after the pause, so the stalled write then hits the closed
		// connection and is swallowed in serveFile.
		mGate.countDown();
		// 监听器在主线程上收到同一状态
		DownloadStatus.Status paused = waitFor("book2", st -> st.mStatus == DownloadManager.STATUS_PAUSED
				&& !DownloadHandler.getInstance().hasDownloadInQueue(st.mId)
				&& mLast.mStatus == DownloadManager.STATUS_PAUSED);
		// The size on disk at the pause is the offset that the resume request must ask for.
		long pausedBytes = new File(paused.mFileName).length();
		assertTrue(pausedBytes > 0 && pausedBytes < mData.length);
		binder.sendEvent();
		DownloadStatus.Status s = waitFor("book2", st -> st.mStatus == DownloadManager.STATUS_SUCCESSFUL
				&& mLast.mStatus == DownloadManager.STATUS_SUCCESSFUL);
		// mRange holds the last Range header received, here from the resume request.
		assertEquals("bytes=" + pausedBytes + "-", mRange);
		assertArrayEquals(mData, Files.readAllBytes(new File(s.mFileName).toPath()));
	}

	@Test
	public void serverErrorFails() throws Exception {
		mDm.startDownload("bad", mBase + "/error", "HJApp/bad.bin", false, null);
		// A 500 response must leave the record in STATUS_FAILED.
		DownloadStatus.Status s = waitFor("bad", st -> st.mStatus == DownloadManager.STATUS_FAILED);
		assertNotNull(s);
	}
}
