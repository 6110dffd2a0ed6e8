/*
 * Each call to loadVideos rebuilds the list from the plain files directly inside the save
 * directory, stores it in the shared field and gives it to a new adapter. onCreateView wires the
 * row tap and makes the first load, so the list is never shown without having been read. The empty
 * image's visibility is set from the same list each time.
 */
package com.talrivo.anyvideodownloader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.ViewActivity;
import com.talrivo.anyvideodownloader.adapter.VideoListAdapter;
import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.model.VideoInfo;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Lists the videos in the save directory. The list is kept in AppConfig.cachedItems, which
 * ViewActivity pages through; a tap opens it at that row, and its result reloads the list.
 */
public class VideoFragment extends Fragment {
	ListView listView;
	ImageView emptyImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_video, container, false);
		listView = (ListView) v.findViewById(R.id.lv);
		emptyImage = (ImageView) v.findViewById(R.id.noimage);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ViewActivity.class);
				// The position is the row index in the list that loadVideos last stored, so it is
				// only meaningful while that list is unchanged.
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);
			}
		});
		AppConfig.tabSwitchPending = false;
		loadVideos();
		return v;
	}

	/**
	 * The row shows the file name (url) and the adapter plays and thumbnails the path (thumbnail).
	 */
	void loadVideos() {
		LinkedList<VideoInfo> videos = new LinkedList<VideoInfo>();
		// listFiles returns null when the directory is missing or cannot be read; the check below
		// turns that into an empty list and a visible empty image.
		File[] files = new File(AppConfig.getSaveDirectory(getActivity())).listFiles();
		if (files != null) {
			// File compares by path name, so the rows come out in name order. Directories are
			// skipped below and get no row.
			Arrays.sort(files);
			for (File file : files) {
				if (!file.isFile()) continue;
				VideoInfo video = new VideoInfo();
				video.setUrl(file.getName());
				video.setThumbnail(file.getPath());
				videos.add(video);
			}
		}
		// The adapter and the shared field hold the same list object.
		AppConfig.cachedItems = videos;
		listView.setAdapter(new VideoListAdapter(getActivity(), videos, 0));
		emptyImage.setVisibility(videos.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as RESULT_CANCELED from a plain back press, leaves the
		// current list as it is.
		if (resultCode == Activity.RESULT_OK) loadVideos();
	}
}
