package com.talrivo.anyvideodownloader;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.config.FilePickerDialog;
import com.talrivo.anyvideodownloader.download.DownloadManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the app's static state reset, waiting on its threads, a local server. */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * The app keeps its state in static fields, which outlive one test. FilePickerDialog keeps the
	 * storage root it first saw, so every test gets the same root, emptied.
	 */
	public static void resetApp() {
		File external = new File("target/external").getAbsoluteFile();
		deleteTree(external);
		external.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		DownloadManager.instance = null;
		DownloadManager.queue = null;
		DownloadManager.running = false;
		DownloadManager.setHandler(null);
		AppConfig.tabSwitchPending = false;
		AppConfig.cachedItems = null;
		MainActivity.currentTab = 1;
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child);
		}
		file.delete();
	}

	/** Runs the main looper until the condition holds: the app hands work to its own threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("condition not met in time");
	}

	public static File saveDir() {
		File dir = new File(AppConfig.getSaveDirectory(RuntimeEnvironment.getApplication()));
		dir.mkdirs();
		return dir;
	}

	public static View findByText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The names the file picker lists, ".." for the row that goes up. */
	public static List<String> pickerRows(FilePickerDialog picker) {
		ListAdapter adapter = ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			File file = (File) adapter.getItem(i);
			names.add(file == null ? ".." : file.getName());
		}
		return names;
	}

	/** Serves body at every path on 127.0.0.1, on a free port, once the gate is open. */
	public static HttpServer serve(final byte[] body, final CountDownLatch gate) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
