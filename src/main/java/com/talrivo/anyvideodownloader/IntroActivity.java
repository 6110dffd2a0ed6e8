/*
 * Runs the splash screen that prepares shared state before the main screen opens. onCreate
 * initializes DownloadManager and starts setupTask on a worker thread. That task saves display and
 * flag values to the default preferences, then creates the save directory on another thread.
 * Meanwhile the main thread adds a banner ad, shows a loading dialog for 1.7 s and loads a web
 * page whose errors switch to a bundled asset. clickEventMy opens MainActivity and finishes this
 * activity.
 */
package com.talrivo.anyvideodownloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.download.DownloadManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class IntroActivity extends Activity {
	
	ProgressDialog loadingDialog;
	SharedPreferences prefs; 
	SharedPreferences.Editor prefsEditor;
	ProgressBar progressBar;
	
	/* Start Job */
	Runnable setupTask = new Runnable() {
		
		// Runs off the main thread, so commit() writing preferences synchronously does not block
		// the UI.
		@Override
		public void run() {
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Stores 2 under "bmp", or 4 when the SDK level is below 11, such as 4 on API 10.
			int bmpValue = 2;
			if(Build.VERSION.SDK_INT < 11) bmpValue = 4;
			
			prefs = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this);
			prefsEditor = prefs.edit();
			prefsEditor.putBoolean("first", true);
			prefsEditor.putInt("bmp", bmpValue);
			prefsEditor.putInt("width", metrics.widthPixels);
			prefsEditor.commit();
			
			// mkdirs also creates missing parent folders; any exception is caught and ignored, so
			// the directory may simply not exist afterwards.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						File f = new File(AppConfig.getSaveDirectory(IntroActivity.this));
						if(!f.exists()) {
							f.mkdirs();
						}
					} catch (Exception e) {
						
					}					
				}
			}).start();
		}
	};
	/* End Job */

	boolean initialized = false;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);
		
		//Initialize Downloader Libraries
		DownloadManager.initialize(IntroActivity.this);
		
		// Looked up before loadAds, because the ad listener hides this bar.
		progressBar = (ProgressBar)findViewById(R.id.prg);
		/* Start Job */
		new Thread(setupTask).start();
		/* End Job */
		loadAds();
		
		/*****************Loading Dialog**/
		showLoadingDialog();
		
		/**************Web View**********/
		final WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// On any load error the view shows the bundled ban.html page instead.
            	webView.loadUrl("file:///android_asset/ban.html");
            }
        });
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("https://promo-page.example/contact.html?id=53473");
	}
	
	private void showLoadingDialog() {
		
		loadingDialog = new ProgressDialog(IntroActivity.this);	
		loadingDialog.setMessage("Now Loading...");
		loadingDialog.show();
		
		// The Handler is created on the main thread, so the dismiss runs there after 1700 ms and
		// only if the dialog is still showing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		}, 1700);	
	}
	
	protected void loadAds() {

		AdView adView = new AdView(IntroActivity.this);
		adView.setAdSize(AdSize.g);
		adView.setAdUnitId(AppConfig.bannerAdUnitId);
		AdRequest adRequest = new AdRequest.Builder()
		  .build();
		adView.loadAd(adRequest);
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
		layout.addView(adView);    		
		adView.setAdListener(new AdListener(){
			
			// Both overrides named a hide the progress bar and then call the superclass; b only
			// calls the superclass.
			@Override
			public void a(){
				
				progressBar.setVisibility(View.GONE);
				super.a();
			}

			@Override
			public void a(int error){
				
				progressBar.setVisibility(View.GONE);
				super.a(error);
			}

			@Override
			public void b(){
				
				super.b();
			}
		});
	}

	/**
	 * finish() removes the intro screen from the back stack, so Back from MainActivity does not
	 * come back here.
	 */
	public void clickEventMy(View v) {
		startActivity(new Intent(IntroActivity.this, MainActivity.class));
		this.finish();
	}

}
