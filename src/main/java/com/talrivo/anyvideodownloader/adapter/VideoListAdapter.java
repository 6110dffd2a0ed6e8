package com.talrivo.anyvideodownloader.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.image.ImageLoader;
import com.talrivo.anyvideodownloader.model.VideoInfo;

import java.io.File;
import java.util.LinkedList;

/**
 * Binds a list of VideoInfo entries to rows with a square thumbnail, the entry's URL as its label,
 * and a play button that opens the file in an external player. The list passed to the constructor
 * is held and read on every call, so changes to it appear on the next redraw. Thumbnail side
 * length and bitmap setting come from the "width" and "bmp" preferences and, together with the
 * mode, are forwarded to ImageLoader, which fills the thumbnail view.
 */
public class VideoListAdapter extends BaseAdapter {
	
	int mode = 0;
	Context context;
	LinkedList<VideoInfo> files;
	/**
	 * Read from the "bmp" preference, default 4, and passed unchanged to ImageLoader.
	 */
	int bitmapSize = 4;
    private LayoutInflater inflater;
    int thumbSize;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    ImageLoader imageLoader;
    
    public VideoListAdapter(Context ctx, LinkedList<VideoInfo> files, int mode) {
    	context = ctx;
    	this.files = files;
    	inflater = LayoutInflater.from(ctx);
    	prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	editor = prefs.edit();
    	this.mode = mode;
    	// Half of the stored width, default 720, so thumbnails are 360 px square; a width of 1080
    	// gives 540.
    	thumbSize = prefs.getInt("width", 720)/2;
    	imageLoader = new ImageLoader(ctx);
    	bitmapSize = prefs.getInt("bmp", 4);
    }

    public class VideoViewHolder {
    	ImageView playButton;
    	ImageView thumbnail; 
    	TextView nameText;
    }
    
    /*
     * @desc Play a video file in an external player
     */
    private void playVideo(String file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(file)), type);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Failed...", Toast.LENGTH_SHORT).show();
		}
	}
    
    /* 
     * @desc Get Video
     */
    public VideoInfo getVideo(int position) {
    	return files.get(position);
    }
    
    @Override
	public int getCount() {
		return files.size();
	}
	
    @Override
	public Object getItem(int pos) {
		return getVideo(pos);
	}
	
    @Override
	public long getItemId(int pos) {
		// Every row reports id 0.
		return 0;
	}
	
    @Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
    
		VideoViewHolder v;
		
		// ViewHolder pattern
		if (convertView == null) {
			v = new VideoViewHolder();
			convertView = inflater.inflate(R.layout.list_file_video, null);
			v.playButton = (ImageView) convertView.findViewById(R.id.item_play);
			v.thumbnail = (ImageView) convertView.findViewById(R.id.item_img);
	    	v.nameText = (TextView) convertView.findViewById(R.id.item_name);
	    	// Size and scaling are set only when a row is first inflated; recycled rows keep them,
	    	// which holds because thumbSize is fixed for the adapter.
	    	v.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(thumbSize, thumbSize));
	    	v.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(v);
		} else {
			v = (VideoViewHolder) convertView.getTag();	
		}
		
    	// A new listener is attached on every bind so a recycled row plays its current position,
    	// not the one it first showed.
    	v.playButton.setOnClickListener(new ItemClickListener(position));
		// The label shows the URL, while the thumbnail and playback use the path from
		// getThumbnail().
		v.nameText.setText(files.get(position).getUrl());
    	imageLoader.displayImage(v.thumbnail, files.get(position).getThumbnail(), thumbSize, bitmapSize, mode);
		
		return convertView;
	}

	/**
	 * Captures the row position at bind time and looks up the file only when clicked.
	 */
	class ItemClickListener implements View.OnClickListener {
		
		private final int position;
		
		ItemClickListener(final int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View view){
			playVideo(files.get(position).getThumbnail());
		}
	}

}
