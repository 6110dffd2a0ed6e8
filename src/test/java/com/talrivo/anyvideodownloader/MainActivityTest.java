/*
 * Tests MainActivity's tab bar, a redraw while stopped, the first-run help, the storage permission
 * outcomes and the exit dialog. shown() returns the fragment in content_frame. startGranted grants
 * write-storage before the launch and waits for the video tab. The other test classes reuse both
 * helpers. Tab changes are polled with waitFor rather than checked right after a click.
 */
package com.talrivo.anyvideodownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talrivo.anyvideodownloader.ui.DownloadFragment;
import com.talrivo.anyvideodownloader.ui.MenuFragment;
import com.talrivo.anyvideodownloader.ui.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	@Before
	public void setUp() {
		TestSupport.resetApp();
	}

	static Fragment shown(FragmentActivity activity) {
		// Returns null until the activity has put a fragment in content_frame, which the
		// permission tests rely on.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static MainActivity startGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Once storage is granted, the video tab is the first one shown.
		TestSupport.waitFor(() -> shown(main) instanceof VideoFragment);
		return main;
	}

	@Test
	public void tabsSwitchFragmentsAndRecolourLabels() throws Exception {
		final MainActivity main = startGranted();
		main.findViewById(R.id.layout_download).performClick();
		TestSupport.waitFor(() -> shown(main) instanceof DownloadFragment);
		// The selected tab's label turns white and the unselected labels take the 0xFFFF7C67
		// colour.
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.txt_download)).getCurrentTextColor());
		assertEquals(0xFFFF7C67, ((TextView) main.findViewById(R.id.txt_video)).getCurrentTextColor());
		main.findViewById(R.id.layout_menu).performClick();
		TestSupport.waitFor(() -> shown(main) instanceof MenuFragment);
		main.findViewById(R.id.layout_video).performClick();
		TestSupport.waitFor(() -> shown(main) instanceof VideoFragment);
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.txt_video)).getCurrentTextColor());
	}

	@Test
	public void aRedrawWhileStoppedShowsOnReturnAndTabsStillSwitch() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		TestSupport.waitFor(() -> shown(main) instanceof VideoFragment);
		// After state has been saved, a plain fragment commit would throw IllegalStateException,
		// yet the direct call below must still switch the tab.
		controller.pause().stop().saveInstanceState(new Bundle());
		// Called directly with a null view while the activity is stopped.
		main.clickEventDownload(null);
		TestSupport.waitFor(() -> shown(main) instanceof DownloadFragment);
		controller.start().resume();
		// A tab click after resuming shows that the bar still works after the redraw made while
		// stopped.
		main.findViewById(R.id.layout_menu).performClick();
		TestSupport.waitFor(() -> shown(main) instanceof MenuFragment);
	}

	@Test
	public void helpShowsOnTheFirstRunOnly() throws Exception {
		startGranted();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.help_title), shadowOf(help).getTitle());
		help.dismiss();
		startGranted();
		// The same dialog object is still the latest alert, so the second start showed no new
		// help.
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deniedPermissionToastsAndStillShowsContent() throws Exception {
		// Whether a rationale may be shown picks the denial path. Here it is true, which gives a
		// toast and the video tab; the next test keeps the default false, which opens the app
		// settings instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// The result is delivered by hand with request code 98; the next tests show that another
		// code is ignored.
		main.onRequestPermissionsResult(98, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("The app was not allowed to storage permission.", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> shown(main) instanceof VideoFragment);
	}

	@Test
	public void permanentlyDeniedPermissionOpensAppSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onRequestPermissionsResult(98, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shown(main));
		// Even with no content shown, back still brings up the exit dialog.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void otherOrInterruptedPermissionResultsShowNoContent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		// An empty result, as when the permission request is interrupted, also leaves
		// content_frame empty, just like the other request code above.
		main.onRequestPermissionsResult(98, new String[0], new int[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(main));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		MainActivity main = startGranted();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		// layout_black is shown while the exit dialog is up and hidden again on No.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_black).getVisibility());
		exit.findViewById(R.id.layout_no).performClick();
		assertFalse(main.isFinishing());
		assertEquals(View.GONE, main.findViewById(R.id.layout_black).getVisibility());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exit.findViewById(R.id.layout_yes).performClick();
		assertTrue(main.isFinishing());
		// Keys other than back are not consumed: onKeyDown returns false for volume up.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}
}
