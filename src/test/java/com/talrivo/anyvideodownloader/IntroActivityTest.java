/*
 * Runs IntroActivity from start to finish in one test: its start-up setup, the loading dialog, the
 * stored preferences, the fallback page after a load error and the Start button. Some of this work
 * finishes later than the launch itself. The test therefore idles the main looper, advances its
 * clock or polls with waitFor before each check.
 */
package com.talrivo.anyvideodownloader;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.download.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Before
	public void setUp() {
		TestSupport.resetApp();
	}

	@Test
	public void startPreparesTheAppAndItsButtonOpensMain() throws Exception {
		final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Starting the intro has already created DownloadManager's client.
		assertNotNull(DownloadManager.client);
		// The ad stand-in reports a failed load, which hides the progress bar.
		assertEquals(View.GONE, intro.findViewById(R.id.prg).getVisibility());

		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// After 1700 ms of main-looper time, the loading dialog has been dismissed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		assertFalse(loading.isShowing());

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(intro);
		// The first flag and the save directory appear later than the launch, so they are polled
		// rather than checked once.
		TestSupport.waitFor(() -> prefs.getBoolean("first", false)
				&& new File(AppConfig.getSaveDirectory(intro)).isDirectory());
		assertEquals(2, prefs.getInt("bmp", 0));
		// The stored width equals the screen width in pixels.
		assertEquals(intro.getResources().getDisplayMetrics().widthPixels, prefs.getInt("width", 0));

		WebView webView = (WebView) intro.findViewById(R.id.webview);
		ShadowWebView shadowWebView = shadowOf(webView);
		// A load error reported for the current URL makes the intro switch to its bundled
		// ban.html.
		shadowWebView.getWebViewClient().onReceivedError(webView, -2, "offline", shadowWebView.getLastLoadedUrl());
		assertEquals("file:///android_asset/ban.html", shadowWebView.getLastLoadedUrl());

		TestSupport.findByText(intro.getWindow().getDecorView(), "Start").performClick();
		Intent started = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Start opens MainActivity and finishes the intro, so back does not return to it.
		assertTrue(intro.isFinishing());
	}
}
