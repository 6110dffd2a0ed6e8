/*
 * Robolectric tests of the saved-videos list on MainActivity and of ViewActivity, the pager that
 * shows one video. Before each test the app is reset and two empty files are made in the save
 * directory, and MainActivityTest.startGranted opens the main screen, whose list reads them. The
 * list passes a row index to the viewer through a start-for-result call. The viewer's result
 * carries the save directory under "dir", and on receiving it the main screen reloads its list.
 */
package com.talrivo.anyvideodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivo.anyvideodownloader.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTabTest {

	/**
	 * Two empty video files, made fresh before each test; tests delete one or both to change what
	 * the list finds.
	 */
	File first, second;

	@Before
	public void setUp() throws Exception {
		// The reset comes first so that files and state from an earlier test do not change the
		// counts checked below.
		TestSupport.resetApp();
		first = new File(TestSupport.saveDir(), "first.mp4");
		second = new File(TestSupport.saveDir(), "second.mp4");
		first.createNewFile();
		second.createNewFile();
	}

	@Test
	public void videosAreListedPlayedAndOpenedInTheViewer() throws Exception {
		MainActivity main = MainActivityTest.startGranted();
		ListView list = (ListView) main.findViewById(R.id.lv);
		// Two files give two rows, and row 1 must be "second.mp4", the file that the play, share
		// and delete checks all point at.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("second.mp4", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.noimage).getVisibility());

		// The row's play button starts a plain ACTION_VIEW intent on the file's Uri, not the
		// in-app viewer.
		row.findViewById(R.id.item_play).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(second), play.getData());

		// A click on the row itself opens ViewActivity for a result, with the row index passed as
		// the "position" extra.
		list.performItemClick(row, 1, 0);
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ViewActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(1, open.intent.getIntExtra("position", -1));

		// The viewer's result, after a delete, reloads the list.
		second.delete();
		// The file is deleted before RESULT_OK is delivered, so the count can only drop to one if
		// the list is rebuilt from the directory.
		shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, ((ListView) main.findViewById(R.id.lv)).getAdapter().getCount());
	}

	@Test
	public void noVideosShowsThePlaceholder() throws Exception {
		// With both files gone the list is empty, and the placeholder view must turn visible.
		first.delete();
		second.delete();
		MainActivity main = MainActivityTest.startGranted();
		assertEquals(View.VISIBLE, main.findViewById(R.id.noimage).getVisibility());
	}

	/**
	 * Starts the main screen, then builds ViewActivity directly with position 1 instead of going
	 * through a row click, so the pager opens on second.mp4.
	 */
	ViewActivity openViewer() throws Exception {
		MainActivityTest.startGranted();
		Intent intent = new Intent().putExtra("position", 1);
		return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
	}

	@Test
	public void viewerPlaysSharesAndGoesBackWithItsResult() throws Exception {
		ViewActivity viewer = openViewer();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		// Share sends ACTION_SEND with the shown file's Uri as EXTRA_STREAM.
		TestSupport.findByText(viewer.getWindow().getDecorView(), "Share").performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(second), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// A click on the current page plays the video through an intent whose data is the file's
		// Uri.
		pager.getChildAt(0).performClick();
		assertEquals(Uri.fromFile(second), shadowOf(viewer).getNextStartedActivity().getData());

		// Back sets RESULT_OK with the save directory as "dir" and finishes, which is the result
		// the main screen's reload above depends on.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(AppConfig.getSaveDirectory(viewer), shadowOf(viewer).getResultIntent().getStringExtra("dir"));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void viewerDeletesTheShownVideoAfterAsking() throws Exception {
		final ViewActivity viewer = openViewer();
		// Delete first asks with the ru_del text, and only the positive button removes the file.
		TestSupport.findByText(viewer.getWindow().getDecorView(), "Delete").performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.ru_del), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes the activity asynchronously, so the test waits for isFinishing
		// before it checks the files.
		TestSupport.waitFor(() -> viewer.isFinishing());
		assertFalse(second.exists());
		assertTrue(first.exists());
		Intent result = shadowOf(viewer).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(AppConfig.getSaveDirectory(viewer), result.getStringExtra("dir"));
		// Passing true as the default makes this check fail if the "saved" extra is missing, not
		// only if it is true.
		assertFalse(result.getBooleanExtra("saved", true));
	}
}
