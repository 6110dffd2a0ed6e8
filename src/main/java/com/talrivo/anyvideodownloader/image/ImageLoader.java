package com.talrivo.anyvideodownloader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a video's thumbnail off the UI thread and sets it on the view. A recycled view shows only
 * the thumbnail of the path it was last given.
 */
public class ImageLoader {

	private final Handler handler;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void displayImage(final ImageView view, final String path, final int size, int sampleSize, int mode) {
		view.setTag(path);
		view.setImageBitmap(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				final Bitmap thumb = frame == null ? null : ThumbnailUtils.extractThumbnail(frame, size, size);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(view.getTag())) view.setImageBitmap(thumb);
					}
				});
			}
		});
	}
}
