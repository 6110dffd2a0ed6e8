/*
 * Drives MainActivity with an ACTION_VIEW URL against a local server whose answers wait on a
 * latch, so each test decides when the download body arrives. setUp resets the app's static state,
 * fills the body and grants storage. tearDown opens the latch and waits for
 * DownloadManager.running to drop before it stops the server, so no download is left mid-request.
 * The helpers find the save dialog among the shown dialogs, type a name into it and submit it.
 */
package com.talrivo.anyvideodownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.talrivo.anyvideodownloader.config.RateDialog;
import com.talrivo.anyvideodownloader.download.DownloadManager;
import com.talrivo.anyvideodownloader.ui.DownloadFragment;
import com.talrivo.anyvideodownloader.ui.VideoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadFromUrlTest {

	/**
	 * 300 * 1024 = 307200 bytes, refilled with 7 in setUp. The saved file must match it byte for
	 * byte.
	 */
	static final byte[] VIDEO = new byte[300 * 1024];
	final CountDownLatch gate = new CountDownLatch(1);
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		Arrays.fill(VIDEO, (byte) 7);
		server = TestSupport.serve(VIDEO, gate);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivityTest.STORAGE);
	}

	@After
	public void tearDown() throws Exception {
		// The latch is opened first so that a request still held by the server can finish;
		// otherwise the wait below could not succeed.
		gate.countDown();
		TestSupport.waitFor(() -> !DownloadManager.running);
		server.stop(0);
	}

	static MainActivity open(String url) {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
	}

	/** The save dialog, shown before the help dialog. */
	static Dialog saveDialog() {
		// The help dialog is also among the shown dialogs, so the save dialog is picked by its
		// name field and not by being the latest.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.edt_save) != null) return dialog;
		}
		throw new AssertionError("no save dialog");
	}

	static void download(final MainActivity main, String name) throws Exception {
		TestSupport.waitFor(() -> MainActivityTest.shown(main) instanceof DownloadFragment);
		Dialog dialog = saveDialog();
		((EditText) dialog.findViewById(R.id.edt_save)).setText(name);
		// Clicking the download layout in the dialog submits the typed name, which becomes the
		// file name with the suggested extension, e.g. holiday gives holiday.mp4.
		dialog.findViewById(R.id.layout_download).performClick();
	}

	@Test
	public void urlIsSavedUnderTheTypedNameThenTheVideoTabShows() throws Exception {
		final MainActivity main = open(TestSupport.url(server, "/v/clip.mp4"));
		final File saved = new File(TestSupport.saveDir(), "holiday.mp4");
		TestSupport.waitFor(() -> MainActivityTest.shown(main) instanceof DownloadFragment);
		String hint = ((EditText) saveDialog().findViewById(R.id.edt_save)).getHint().toString();
		// The suggested name is AVD_, then digits, then the extension, for example AVD_123.mp4.
		assertTrue(hint, hint.matches("AVD_\\d+\\.mp4"));

		final Fragment before = MainActivityTest.shown(main);
		download(main, "holiday");
		// The download tab is drawn again before the server answers, as it is on a real network.
		TestSupport.waitFor(() -> MainActivityTest.shown(main) != before && MainActivityTest.shown(main).getView() != null);
		// Only now may the server answer. The test then waits until the download has ended and the
		// video tab is shown.
		gate.countDown();
		TestSupport.waitFor(() -> !DownloadManager.running && MainActivityTest.shown(main) instanceof VideoFragment);
		assertArrayEquals(VIDEO, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void extensionComesFromTheFirstMatchingTypeElseMp4() throws Exception {
		// The dialog is never submitted here, so no request goes out. The .3gp in the path is
		// chosen over the .mp4 in the query, and the second URL, with no type in it, falls back to
		// .mp4.
		open("http://127.0.0.1:9/a.3gp?alt=b.mp4");
		assertTrue(((EditText) saveDialog().findViewById(R.id.edt_save)).getHint().toString().endsWith(".3gp"));
		// Clears the shown dialogs so that saveDialog finds the second activity's dialog and not
		// the first one's.
		ShadowDialog.reset();
		open("http://127.0.0.1:9/watch?id=1");
		assertTrue(((EditText) saveDialog().findViewById(R.id.edt_save)).getHint().toString().endsWith(".mp4"));
	}

	@Test
	public void refusedSiteShowsOnlyTheNoticeWhoseOkCloses() {
		MainActivity main = open("http://majorsaints.example/v.mp4");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You can't download any copyright issues", shadowOf(notice).getMessage().toString());
		// The finish triggered by OK is only seen after idle has run the main looper's posted
		// work.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void everyThirdDownloadAsksForARatingUntilRated() throws Exception {
		// Opened at once, so every request in this test is answered without waiting.
		gate.countDown();
		// Starting the stored count at 1 makes the second download here the third one counted, and
		// that is the one the asserts expect to bring up the prompt.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("download", 1).commit();
		// Creates the save directory before any download writes to it.
		TestSupport.saveDir();
		MainActivity main = open(TestSupport.url(server, "/a.mp4"));
		download(main, "first");
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);
		TestSupport.waitFor(() -> !DownloadManager.running);

		main = open(TestSupport.url(server, "/b.mp4"));
		download(main, "second");
		assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
		TestSupport.waitFor(() -> !DownloadManager.running);

		// With the count at 5, the next download would be the sixth, a multiple of three, yet
		// rate_complete set to true keeps the prompt away.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("download", 5).putBoolean("rate_complete", true).commit();
		// Without this reset, getLatestDialog would still return the earlier RateDialog.
		ShadowDialog.reset();
		main = open(TestSupport.url(server, "/c.mp4"));
		download(main, "third");
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);
	}
}
