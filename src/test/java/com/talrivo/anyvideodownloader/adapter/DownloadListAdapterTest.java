/*
 * Robolectric tests of DownloadListAdapter, which builds rows for the download queue. The tests
 * check how it turns byte counts into size text and which status text and progress each download
 * state gets. The second test fills DownloadManager's shared queue and builds the adapter on it.
 */
package com.talrivo.anyvideodownloader.adapter;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.TestSupport;
import com.talrivo.anyvideodownloader.download.DownloadItem;
import com.talrivo.anyvideodownloader.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadListAdapterTest {

	@Test
	public void sizesTakeTheUnitOfTheirRange() {
		// Worked sizes: 1536 is 1.5 × 1024 and shows as "2KB", so KB has no decimals; 5242880 is 5
		// × 1024² giving "5.00MB"; 3221225472 is 3 × 1024³ giving "3.00GB", so MB and GB keep two
		// decimals.
		DownloadListAdapter adapter = new DownloadListAdapter(RuntimeEnvironment.getApplication(), null);
		assertEquals("2KB", adapter.formatSize("1536"));
		assertEquals("5.00MB", adapter.formatSize("5242880"));
		assertEquals("3.00GB", adapter.formatSize("3221225472"));
	}

	/**
	 * Builds a fresh row for the position and reads its percent text.
	 */
	static String percentText(DownloadListAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.txt_percent)).getText().toString();
	}

	@Test
	public void eachStateHasItsRowText() {
		TestSupport.resetApp();
		DownloadManager.initialize(RuntimeEnvironment.getApplication());
		// Each pair is a state and a percent. State 0 reads READY. State 1 shows "percent/100"
		// with the bar at that percent, except at 100, where it reads COMPLETE, as state 2 does.
		// State 3 reads DOWNLOADING.
		int[][] stateAndTotal = {{0, 0}, {1, 40}, {1, 100}, {2, 0}, {3, 0}};
		for (int[] row : stateAndTotal) {
			DownloadItem item = new DownloadItem();
			item.setFileName("v.mp4");
			item.setState(row[0]);
			item.setPercent(row[1]);
			item.setSize(2048);
			DownloadManager.enqueue(item);
		}
		DownloadListAdapter adapter = new DownloadListAdapter(RuntimeEnvironment.getApplication(), DownloadManager.queue);
		assertEquals("READY", percentText(adapter, 0));
		View downloading = adapter.getView(1, null, null);
		assertEquals("40/100", ((TextView) downloading.findViewById(R.id.txt_percent)).getText().toString());
		assertEquals(40, ((ProgressBar) downloading.findViewById(R.id.prg)).getProgress());
		// A size of 2048 bytes is exactly 2 × 1024, so it shows as "2KB".
		assertEquals("2KB", ((TextView) downloading.findViewById(R.id.txt_size)).getText().toString());
		assertEquals("COMPLETE", percentText(adapter, 2));
		assertEquals("COMPLETE", percentText(adapter, 3));
		assertEquals("DOWNLOADING", percentText(adapter, 4));
		// A row past the end of a shrunk queue shows a placeholder item.
		View gone = adapter.getView(9, null, null);
		// Five items were queued, so position 9 is out of range and gets this placeholder name
		// instead of throwing.
		assertEquals("Now downloading..", ((TextView) gone.findViewById(R.id.txt_name)).getText().toString());
	}
}
