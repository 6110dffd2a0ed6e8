/*
 * Shows the videos in the shared cached list in a swipeable pager, opening at the index passed in
 * the "position" extra, and lets the user play, share or delete the video on screen. A page-change
 * listener keeps the position field equal to the visible page, and delete, share and the per-page
 * tap all look up videos.get(position). Deletion runs on a worker thread, which then posts message
 * 0 to the handler; on the main thread the handler returns "dir" and "saved" as the result and
 * finishes. If the intent has no extras or the cached list is null, it opens MainActivity and
 * closes itself instead.
 */
package com.talrivo.anyvideodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.model.VideoInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.LinkedList;

public class ViewActivity extends Activity {
    
    /**
     * Save directory from AppConfig; it is returned to the caller as the "dir" extra and used in
     * the media broadcast after a delete.
     */
    String saveDir;
    /**
     * Index into videos of the page on screen: set from the intent extra, then updated by
     * onPageSelected.
     */
    int position;
    private InterstitialAd interstitialAd;
    
    VideoPagerAdapter adapter;
    LinkedList<VideoInfo> videos;
    ViewPager pager;
    
    String imageExtension = ".png";
    boolean saved = false;
    
    /**
     * Created on the main thread, so handleMessage runs there even when the delete worker sends
     * the message.
     */
    Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
        	switch(msg.what){
        		// Message 0 is sent only by the delete worker once it has tried to remove the
        		// file.
        		case 0:
        			 try {
        	        	// Any exception from this broadcast is swallowed, so the result below is
        	        	// still set and the activity still finishes.
        	        	sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + saveDir)));
        	        } catch(Exception e){
        	        }
        			 
	        		 // Same result extras as the back-key path in onKeyDown.
	        		 Intent intent = new Intent();
	        		 intent.putExtra("dir", saveDir);
	                 intent.putExtra("saved", saved);
	                 ViewActivity.this.setResult(Activity.RESULT_OK, intent);
	        		 finish();
        			 break;
        	}
        }
    };
    
    protected void loadBannerAd() {
    	AdView adView = new AdView(this);
    	adView.setAdSize(AdSize.a);
    	adView.setAdUnitId(AppConfig.bannerAdUnitId);
    	adView.loadAd(new AdRequest.Builder().build());
    	LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ads);
       	layout.addView(adView);
    }
    
    void setupPager() {
    	// Reads extras without a null check; onCreate only calls this after confirming the extras
    	// exist.
    	position = getIntent().getExtras().getInt("position");
    	
    	TextView sv = (TextView) findViewById(R.id.title);
    	// The activity and its adapter both read this shared list directly; if it is null there is
    	// nothing to page through.
    	videos = AppConfig.cachedItems;
    	sv.setText("Video");
    	saveDir = AppConfig.getSaveDirectory(this);
    	
    	pager = (ViewPager) findViewById(R.id.pager);

    	// A null list sends the user back to MainActivity; the banner ad below still loads in that
    	// case.
    	if (videos == null) {
    		startActivity(new Intent(ViewActivity.this, MainActivity.class));
    		finish();
    	} else {
    	    adapter = new VideoPagerAdapter(this, videos);
        	pager.setAdapter(adapter);
        	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    			@Override
    			public void onPageSelected(int pos) {
    				position = pos;
    			}
    			@Override
    			public void onPageScrolled(int arg0, float arg1, int arg2) {}
    			@Override
    			public void onPageScrollStateChanged(int arg0) {}
    		});
        	// Must follow setAdapter so the page exists; a position of 3 opens on the fourth
        	// video.
        	pager.setCurrentItem(position);
    	}
    	
    	loadBannerAd();
    }
    
    public void clickEventBack(View v) {
    	finish();
        // Called after finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
    
    public void clickEventDelete(final View v) {
    	AlertDialog.Builder db = new AlertDialog.Builder(this);
    	db.setMessage(getResources().getString(R.string.ru_del));
    	db.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				// delete file
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The path from getThumbnail() is treated as the video file throughout
						// this class; the handler is signalled whatever delete() returns.
						File fileToBeDeleted = new File(videos.get(position).getThumbnail());
		            	fileToBeDeleted.delete();
						handler.sendEmptyMessage(0);
					}	
				}).start();
				
			}
    	});
    	// A null listener makes "No" simply dismiss the dialog.
    	db.setNegativeButton(getResources().getString(R.string.no), null);
    	db.show();
    }
    
    public void clickEventShare(View v) {
    	// The MIME type is looked up for "mp4" whatever the file's own extension is.
    	String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
    	Uri file = Uri.fromFile(new File(videos.get(position).getThumbnail()));
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.setType(type);
    	i.putExtra(Intent.EXTRA_STREAM, file);
    	startActivity(i);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_view);
        
        // Without extras there is no starting position, so the user is sent to MainActivity
        // instead.
        if (this.getIntent().getExtras() == null) {
        	Intent i = new Intent(ViewActivity.this, MainActivity.class);
	        startActivity(i);
	        finish();
        } else {
        	interstitialAd = new InterstitialAd(this);
        	interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
        	AdRequest adRequest = new AdRequest.Builder().build();
        	interstitialAd.loadAd(adRequest);
        	interstitialAd.setAdListener(new AdListener() {
        		public void a() {
        			interstitialAd.a();
        		}
        		public void c() { }
            });
        	setupPager();
        }
    }
    
    /**
     * Detect a hardware keypress
     */ 
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	// On Back the result extras are set and the activity finishes, and the event still goes on
    	// to the default handling below.
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		 Intent intent = new Intent();
    		 intent.putExtra("dir", saveDir);
             intent.putExtra("saved", saved);
             ViewActivity.this.setResult(Activity.RESULT_OK, intent);
             finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Resume the activity
     */
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
   /**
    * Builds one page per entry of the activity's videos field; the list given to the constructor
    * is not kept, so getCount always follows that field.
    */
   private class VideoPagerAdapter extends PagerAdapter {
        @SuppressWarnings("unused")
		private Context context;
        public VideoPagerAdapter(Context context, LinkedList<VideoInfo> items) {
            this.context = context;	
        }
        /**
         * Hands the file to an external player; if no app accepts the intent, a short toast is
         * shown.
         */
        private void playVideo(String file) {
    		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setDataAndType(Uri.fromFile(new File(file)), type);
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		try {
    			startActivity(i);
    		} catch (ActivityNotFoundException e) {
    			Toast.makeText(getBaseContext(), "Failed...", Toast.LENGTH_SHORT).show();
    		}
    	}
        @Override
        public int getCount() {
            return videos.size();
        }
        @Override
    	public Object instantiateItem(View container, int position) {
            // Inflated without a parent; the page is added to the pager by hand further down.
            RelativeLayout rl = (RelativeLayout) ((LayoutInflater) 
            	ViewActivity.this.getSystemService(
            	Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view, null);
            ImageView v = (ImageView) rl.findViewById(R.id.iv_video);
            @SuppressWarnings("unused")
			ImageView v2 = (ImageView) rl.findViewById(R.id.iv_photo);
            ImageView play = (ImageView) rl.findViewById(R.id.play);
            if (videos == null) {
            	startActivity(new Intent(getBaseContext(), MainActivity.class));
            	finish();
            } else {
	            play.setVisibility(View.VISIBLE);
	            // Builds a small thumbnail from the video file's first frames, taken from the same
	            // path that is played and deleted.
	            Bitmap b = ThumbnailUtils.createVideoThumbnail(videos.get(position).getThumbnail(), MediaStore.Images.Thumbnails.MICRO_KIND);
	            v.setImageBitmap(b);
	            rl.setOnClickListener(new View.OnClickListener() {
	            	@Override
	            	public void onClick(View arg0) {
	            		// Uses the activity's position, which equals the visible page, not the
	            		// position this page was built for.
	            		playVideo(videos.get(ViewActivity.this.position).getThumbnail());
	            	}
	            });
	            ((ViewPager) container).addView(rl, 0);
            }
	        return rl;
        }
        @Override
        public void destroyItem(View container, int position, Object item) {
            ((ViewPager) container).removeView((View) item);
        }
        @Override
        public boolean isViewFromObject(View view, Object item) {
            // instantiateItem returns the page view itself as its key, so identity is enough.
            return view == item;
        }
        @Override
        public void startUpdate(View arg0) { }
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) { }
        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }
        @Override
        public void finishUpdate(View arg0) { }
    }
}
