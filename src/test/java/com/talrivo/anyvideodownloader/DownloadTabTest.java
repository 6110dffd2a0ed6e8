/*
 * Covers the download tab's queue list and its cancel-all confirmation, then the interstitial page
 * activity on its own. The first test queues one item against a local server held shut by a latch,
 * so the item has not finished while the tab lists it. It then confirms cancel-all and checks that
 * the queue is empty and the empty image is back. The second test checks the interstitial's page,
 * how it opens links and the delay before its close button appears.
 */
package com.talrivo.anyvideodownloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrivo.anyvideodownloader.adsinclude.InterstitialWebview;
import com.talrivo.anyvideodownloader.download.DownloadItem;
import com.talrivo.anyvideodownloader.download.DownloadManager;
import com.talrivo.anyvideodownloader.ui.DownloadFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

	@Before
	public void setUp() {
		TestSupport.resetApp();
	}

	@Test
	public void queueIsListedAndCancelAllEmptiesItAfterAsking() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = TestSupport.serve(new byte[1024], gate);
		// The item is queued and started before MainActivity exists, so the tab has to list work
		// that it did not create itself.
		DownloadManager.initialize(RuntimeEnvironment.getApplication());
		DownloadItem item = new DownloadItem();
		item.setFileName("queued.mp4");
		item.setUrl(TestSupport.url(server, "/queued.mp4"));
		DownloadManager.enqueue(item);
		DownloadManager.startDownload();

		final MainActivity main = MainActivityTest.startGranted();
		main.findViewById(R.id.layout_download).performClick();
		TestSupport.waitFor(() -> MainActivityTest.shown(main) instanceof DownloadFragment);
		// Switching to the download tab also started the interstitial activity.
		assertEquals(InterstitialWebview.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ListView list = (ListView) main.findViewById(R.id.lv);
		// getView with a null convertView builds a fresh row straight from the adapter, so the
		// row's texts can be read without a layout pass.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("queued.mp4", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("READY", ((TextView) row.findViewById(R.id.txt_percent)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.noimage).getVisibility());

		main.findViewById(R.id.btn_cancel).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ru_cancel), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The work behind the positive button only completes once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DownloadManager.queue.size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.noimage).getVisibility());
		// Opened only after the cancel, so a request still held by the server can finish before
		// the server stops.
		gate.countDown();
		server.stop(0);
	}

	@Test
	public void interstitialShowsItsPageClosesLaterAndOpensLinksOutside() {
		InterstitialWebview page = Robolectric.buildActivity(InterstitialWebview.class).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webview);
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals("file:///android_asset/viewnew.html", shadowWebView.getLastLoadedUrl());

		// A true return means the WebView does not load the link itself; an ACTION_VIEW intent for
		// it is started instead.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://promo-page.example/"));
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://promo-page.example/", outside.getDataString());

		View close = page.findViewById(R.id.closebutton);
		assertEquals(View.INVISIBLE, close.getVisibility());
		// Advancing the main looper's clock by 5 seconds runs the delayed task that shows the
		// close button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(page.isFinishing());
	}
}
