/*
 * Robolectric tests of three config helpers: the rating dialog, the document file picker and the
 * permission helper. Before each test, setUp resets the app and builds a plain Activity for the
 * helpers to use.
 */
package com.talrivo.anyvideodownloader.config;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	Activity activity;

	@Before
	public void setUp() {
		TestSupport.resetApp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void rateStoresTheFlagAndOpensTheStoreWhileBackOnlyCloses() {
		// Back only dismisses the dialog, and the rate_complete preference stays false.
		RateDialog back = new RateDialog(activity);
		back.show();
		back.findViewById(R.id.layout_back).performClick();
		assertFalse(back.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rate_complete", false));

		// Rate dismisses the dialog, sets rate_complete to true and opens the store page for this
		// package.
		RateDialog rate = new RateDialog(activity);
		rate.show();
		rate.findViewById(R.id.layout_rate).performClick();
		assertFalse(rate.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rate_complete", false));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.talrivo.anyvideodownloader", store.getDataString());
	}

	@Test
	public void pickerListsFoldersFirstThenDocumentsAndGoesUp() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Entries whose names start with a dot are made so the test can check that the picker
		// leaves them out.
		for (String name : new String[] {"b_dir", "a_dir", ".hidden_dir"}) new File(root, name).mkdirs();
		for (String name : new String[] {"a.pdf", "z.pdf", "m.xps.bak", "note.txt", ".h.pdf"}) new File(root, name).createNewFile();

		FilePickerDialog picker = new FilePickerDialog(activity);
		// Expected order: visible folders by ascending name, then matching files by descending
		// name ("z.pdf", "m.xps.bak", "a.pdf"); "note.txt" and the dot entries are not listed.
		assertEquals(Arrays.asList("a_dir", "b_dir", "z.pdf", "m.xps.bak", "a.pdf"), TestSupport.pickerRows(picker));
		// Row 0 is "a_dir"; entering that empty folder leaves only the ".." row.
		picker.onItemClick(null, null, 0, 0);
		assertEquals(Arrays.asList(".."), TestSupport.pickerRows(picker));
		// Row 0 is now "..", and clicking it goes back up to the root listing.
		picker.onItemClick(null, null, 0, 0);
		assertEquals("a_dir", TestSupport.pickerRows(picker).get(0));
		// Loading a path that does not exist gives just the ".." row, not an error.
		picker.loadDirectory(new File(root, "unlisted").getPath());
		assertEquals(Arrays.asList(".."), TestSupport.pickerRows(picker));
	}

	@Test
	public void requestWithoutListenersThrows() {
		try {
			// request() with no listeners set throws a RuntimeException whose message names
			// onSuccess.
			new PermissionHelper(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request();
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("onSuccess"));
		}
	}
}
