/*
 * Robolectric test of DownloadManager's queue against a local HTTP server. Two items are enqueued
 * and downloaded one at a time into the save directory. The test then checks the handler messages,
 * the written files, the emptied queue and the final notification. The handler passed to
 * setHandler receives the progress messages, and the test polls the running flag to know when the
 * queue is done.
 */
package com.talrivo.anyvideodownloader.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.talrivo.anyvideodownloader.MainActivity;
import com.talrivo.anyvideodownloader.TestSupport;
import com.talrivo.anyvideodownloader.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/**
	 * Builds a queue entry from only a file name and URL; other fields keep their defaults.
	 */
	static DownloadItem item(String name, String url) {
		DownloadItem item = new DownloadItem();
		item.setFileName(name);
		item.setUrl(url);
		return item;
	}

	@Test
	public void queuedItemsRunOneAfterAnotherWithTheirProgressCodes() throws Exception {
		TestSupport.resetApp();
		File dir = TestSupport.saveDir();
		// Both paths get the same 300 × 1024 = 307200 bytes, and the latch has a count of zero, so
		// it is already open.
		HttpServer server = TestSupport.serve(new byte[300 * 1024], new CountDownLatch(0));
		final List<String> codes = new ArrayList<String>();
		DownloadManager.initialize(RuntimeEnvironment.getApplication());
		// Each kept message is recorded as what:arg1:arg2, so order and arguments can be compared
		// in one list.
		DownloadManager.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Of the progress steps (12), only the halfway one is kept.
				if (msg.what != 12 || msg.arg2 == 50) codes.add(msg.what + ":" + msg.arg1 + ":" + msg.arg2);
			}
		});
		DownloadManager.enqueue(item("one.mp4", TestSupport.url(server, "/one")));
		DownloadManager.enqueue(item("two.mp4", TestSupport.url(server, "/two")));
		DownloadManager.startDownload();
		// The downloads run off the test thread, so the test waits for running to clear before it
		// stops the server.
		TestSupport.waitFor(() -> !DownloadManager.running);
		server.stop(0);

		// Trace: 0 when the queue starts, then for each item 11 with its index and byte total (0
		// and 1, 307200 each) and 12 at 50 percent; 13 comes between the two items, and after the
		// last item 1 is sent instead of 13.
		assertEquals(Arrays.asList("0:0:0", "11:0:307200", "12:0:50", "13:0:0", "11:1:307200", "12:1:50", "1:0:0"), codes);
		assertEquals(307200, new File(dir, "one.mp4").length());
		assertEquals(307200, new File(dir, "two.mp4").length());
		assertTrue(DownloadManager.queue.isEmpty());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished notification uses AppConfig.notificationId, its ticker text gives the count
		// of videos, and tapping it opens MainActivity.
		Notification done = shadowOf(notifications).getNotification(AppConfig.notificationId);
		assertEquals("2 videos download", done.tickerText.toString());
		assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
