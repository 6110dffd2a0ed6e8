/*
 * Supplies the rows of a download list, reading DownloadManager.queue directly on every call
 * instead of the list passed to the constructor. Each row is inflated once and reused through a
 * tagged holder, then filled with the item's name, its size formatted from bytes, and a progress
 * bar and status text chosen by the item's state. If the queue no longer holds the requested
 * index, a placeholder row reading "Now downloading.." is shown instead of failing.
 */
package com.talrivo.anyvideodownloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.download.DownloadItem;
import com.talrivo.anyvideodownloader.download.DownloadManager;

import java.util.LinkedList;

public class DownloadListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context context;
	
	/**
	 * The files list is not stored; count and items come from DownloadManager.queue.
	 */
	public DownloadListAdapter(Context ctx, LinkedList<DownloadItem> files) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
	}
	
	/**
	 * Parses a byte count: under 1 MiB gives whole KB, under 1 GiB gives MB and anything larger
	 * gives GB, both with two decimals. "2048" gives "2KB", "500" gives "0KB" and "1572864" gives
	 * "1.50MB". Text that is not a number throws NumberFormatException, and String.format uses the
	 * default locale's decimal separator.
	 */
	public String formatSize(String st) {
		Float f = Float.parseFloat(st);
		// KIB
		if (f < 1024 * 1024) {
			return String.format("%.0fKB", (f/1024f));
		} else if (f < 1024 * 1024 * 1024) {
			return String.format("%.2fMB", (f/1024f/1024f));
		} else {
			return String.format("%.2fGB", (f/1024f/1024f/1024f));
		}
	}
	
	@Override
	public int getCount() {
		return DownloadManager.queue.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return DownloadManager.queue.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		// The row index doubles as its id, so ids shift when the queue changes.
		return pos;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// ViewHolder pattern
		DownloadViewHolder v;
		if (convertView == null) {
			// Inflated once per new row; recycled rows reuse the holder stored in the tag.
			convertView = inflater.inflate(R.layout.list_download, null);
			v = new DownloadViewHolder();	
			v.thumbnail = (ImageView) convertView.findViewById(R.id.iv);
			v.rightIcon = (ImageView) convertView.findViewById(R.id.iv_right);
			v.nameText = (TextView)  convertView.findViewById(R.id.txt_name);
			v.sizeText = (TextView)  convertView.findViewById(R.id.txt_size);
			v.percentText = (TextView) convertView.findViewById(R.id.txt_percent);
			v.progressBar = (ProgressBar) convertView.findViewById(R.id.prg);
			convertView.setTag(v);
		} else {
			v = (DownloadViewHolder) convertView.getTag();
		}
		DownloadItem item = null;
		// The queue may have shrunk since getCount was read; a missing index shows a placeholder
		// in state 3 (full bar, "DOWNLOADING") rather than crashing the list.
		try {
			item = DownloadManager.queue.get(position);
		} catch (Exception e) {
			item = new DownloadItem();
			item.setFileName("Now downloading..");
			item.setState(3);
		}
		
		v.nameText.setText(item.getFileName());
		// sizeText always shows getSize() formatted as bytes. In state 1, getPercent() is the
		// percentage. Any other state leaves the recycled row's earlier bar and text in place.
		switch (item.getState()) {
			case 0:
				v.progressBar.setProgress(0);
				v.sizeText.setText(formatSize(String.valueOf(item.getSize())));
				v.percentText.setText("READY");
				break;
			case 3:
				v.sizeText.setText(formatSize(String.valueOf(item.getSize())));
				v.progressBar.setProgress(100);
				v.percentText.setText("DOWNLOADING");
				break;
			case 2:
				v.sizeText.setText(formatSize(String.valueOf(item.getSize())));
				v.progressBar.setProgress(100);
				v.percentText.setText("COMPLETE");
				break;
			case 1:
				v.progressBar.setProgress(item.getPercent());
				v.sizeText.setText(formatSize(String.valueOf(item.getSize())));
				// A percent of exactly 100 reads as COMPLETE rather than "100/100".
				if (item.getPercent() != 100) {
					v.percentText.setText(item.getPercent() + "/100");
				} else {
					v.percentText.setText("COMPLETE");
				}
				break;
		}
		return convertView;
	}

	static public class DownloadViewHolder {
		ImageView thumbnail;
		ImageView rightIcon;
		TextView nameText;
		TextView sizeText;
		TextView percentText;
		ProgressBar progressBar;
	}
}
