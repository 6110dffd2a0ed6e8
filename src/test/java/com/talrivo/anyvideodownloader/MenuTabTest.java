/*
 * Tests the menu tab's rows through MainActivity: deleting all saved videos, choosing the save
 * folder in the file picker, and the rows that start outside intents or show help. openMenu
 * launches with storage granted and switches to the menu tab. count reads the saved-video text
 * from the menu fragment's own view, so each check sees the count after the menu is redrawn.
 */
package com.talrivo.anyvideodownloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.config.FilePickerDialog;
import com.talrivo.anyvideodownloader.ui.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
	}

	MainActivity openMenu() throws Exception {
		final MainActivity main = MainActivityTest.startGranted();
		main.findViewById(R.id.layout_menu).performClick();
		TestSupport.waitFor(() -> MainActivityTest.shown(main) instanceof MenuFragment);
		return main;
	}

	static String count(MainActivity main) {
		// The tab bar has a txt_video of its own: the count is the one in the menu's view.
		View menu = MainActivityTest.shown(main).getView();
		return ((TextView) menu.findViewById(R.id.txt_video)).getText().toString();
	}

	@Test
	public void deleteAllEmptiesTheSaveFolderAfterAskingAndRecounts() throws Exception {
		final File dir = TestSupport.saveDir();
		new File(dir, "a.mp4").createNewFile();
		new File(dir, "sub").mkdir();
		// With a.mp4 at the top and b.mp4 in sub, the menu reports the 2 checked below.
		new File(dir, "sub/b.mp4").createNewFile();
		final MainActivity main = openMenu();
		assertEquals("2 videos saved", count(main));

		main.findViewById(R.id.del_video).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ru_del_video), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count is polled until it changes rather than read once after the click.
		TestSupport.waitFor(() -> "0 videos saved".equals(count(main)));
		// The subfolder is removed along with the files, so the folder is left with no entries at
		// all.
		assertEquals(0, dir.listFiles().length);
		assertEquals("Delete completed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void folderChosenByLongPressIsWhereVideosGo() throws Exception {
		// Movies under the emptied external root, holding one file, so choosing it changes the
		// count to 1.
		File chosen = new File(Environment.getExternalStorageDirectory(), "Movies");
		chosen.mkdirs();
		new File(chosen, "kept.mp4").createNewFile();
		final MainActivity main = openMenu();
		main.findViewById(R.id.path_video).performClick();
		FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
		// A long press on a row chooses that folder; the row index is looked up from the names the
		// picker lists.
		picker.onItemLongClick(null, null, TestSupport.pickerRows(picker).indexOf("Movies"), 0);
		// The stored save directory ends with a slash after the folder path.
		assertEquals(chosen.getPath() + "/", AppConfig.getSaveDirectory(main));
		assertTrue(!picker.isShowing());

		// Clicking the menu tab again redraws it with the count for the new folder.
		main.findViewById(R.id.layout_menu).performClick();
		TestSupport.waitFor(() -> "1 videos saved".equals(count(main)));
	}

	@Test
	public void otherRowsShareRateSuggestAndHelp() throws Exception {
		MainActivity main = openMenu();
		assertEquals("Any Video Downloader Version : 1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
		main.findViewById(R.id.share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.invite), share.getStringExtra(Intent.EXTRA_TEXT));
		main.findViewById(R.id.rate).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.talrivo.anyvideodownloader",
				shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.suggest).performClick();
		assertEquals("mailto:feedback@mail.example", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.moreapps).performClick();
		// Only checks that the link leads to a store search, not which search.
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("store/search"));
		main.findViewById(R.id.help).performClick();
		assertEquals(main.getString(R.string.help_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
