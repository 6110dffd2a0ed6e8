/*
 * Hosts the main screen: a content frame with three tabs, where currentTab is 1 for video, 2 for
 * downloads and 3 for menu. onCreate clears a notification, asks for storage permission and builds
 * the exit dialog. setupContent runs once the permission is granted or refused. When started with
 * a data URI, it picks a file extension, asks for a file name and queues a DownloadItem with
 * DownloadManager. Tab changes go through updateTabs, which sends a message from a new thread to
 * tabHandler; the handler then recolors the tab bar and replaces the fragment. Back opens the exit
 * dialog.
 */
package com.talrivo.anyvideodownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.config.PermissionHelper;
import com.talrivo.anyvideodownloader.config.RateDialog;
import com.talrivo.anyvideodownloader.download.DownloadItem;
import com.talrivo.anyvideodownloader.download.DownloadManager;
import com.talrivo.anyvideodownloader.ui.DownloadFragment;
import com.talrivo.anyvideodownloader.ui.MenuFragment;
import com.talrivo.anyvideodownloader.ui.VideoFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends FragmentActivity {
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	FrameLayout contentFrame, blackOverlay;	
	
	RelativeLayout videoTab, downloadTab, menuTab;
	TextView videoLabel, downloadLabel, menuLabel;	
	FragmentManager fragmentManager;
	
	/**
	 * Static, so its value is shared by all instances and survives the activity being recreated
	 * within the same process; tabHandler treats any value other than 1 or 3 as the downloads tab.
	 */
	public static int currentTab = 1;
	
	/**
	 * Set by setupContent for a data URI and read later by DownloadClickListener when the user
	 * confirms.
	 */
	Uri sourceUri;
	String fileName, fileExtension;
	Dialog exitDialog;

	/**
	 * Built during field setup with this activity; onRequestPermissionsResult forwards the system
	 * callback to it.
	 */
	private PermissionHelper permissionRequester = new PermissionHelper(this);
	
	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there
	 * even though updateTabs sends from a worker thread.
	 */
	Handler tabHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			try {
				// Every redraw sets tabSwitchPending to true. The click handlers below redraw only
				// while it is not true. The commit is also taken while the activity is stopped (a
				// download can finish then), so the new fragment is still created and sets it back
				// to false.
				AppConfig.tabSwitchPending = true;	
				
				// Each branch gives the chosen tab the pressed background and a white label, and
				// gives the others tab_none and 0xFFFF7C67.
				if(currentTab == 1)
				{
					videoTab.setBackgroundResource(R.drawable.tab_press);
					menuTab.setBackgroundResource(R.drawable.tab_none);
					downloadTab.setBackgroundResource(R.drawable.tab_none);
					
					videoLabel.setTextColor(Color.WHITE);
					downloadLabel.setTextColor(0xFFFF7C67);
					menuLabel.setTextColor(0xFFFF7C67);
					
					VideoFragment fragment = new VideoFragment();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();			
				}else if(currentTab == 3)
				{
					videoTab.setBackgroundResource(R.drawable.tab_none);
					menuTab.setBackgroundResource(R.drawable.tab_press);
					downloadTab.setBackgroundResource(R.drawable.tab_none);
					
					videoLabel.setTextColor(0xFFFF7C67);
					downloadLabel.setTextColor(0xFFFF7C67);
					menuLabel.setTextColor(Color.WHITE);
					
					MenuFragment fragment = new MenuFragment();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();					
				}else{
					videoTab.setBackgroundResource(R.drawable.tab_none);
					menuTab.setBackgroundResource(R.drawable.tab_none);
					downloadTab.setBackgroundResource(R.drawable.tab_press);
					
					videoLabel.setTextColor(0xFFFF7C67);
					downloadLabel.setTextColor(Color.WHITE);
					menuLabel.setTextColor(0xFFFF7C67);
					
					DownloadFragment fragment = new DownloadFragment();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
				}	
				
			} catch (Exception e) {
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_flag);
		
		// Runs on every creation, removing the notification posted under AppConfig.notificationId.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.cancel(AppConfig.notificationId);
    	
		// Granting and ordinary denial both run setupContent, so the screen builds either way,
		// with a toast on denial. A permanent denial only opens the app settings, and setupContent
		// is not run from there. request() comes last so all three listeners are set first.
		permissionRequester.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.setSuccessListener(new Runnable() {
					@Override
					public void run() {
						setupContent();
					}
				})
				.setDeniedListener(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "The app was not allowed to storage permission.",
								Toast.LENGTH_LONG).show();
						setupContent();
					}
				})
				.setPermanentDenyListener(new Runnable() {
					@Override
					public void run() {
						permissionRequester.openAppSettings();
					}
				})
				.request();
		
		// This runs right after the permission request and does not wait for setupContent, so
		// blackOverlay, which its listeners and Back use, is looked up here.
		blackOverlay = (FrameLayout)findViewById(R.id.layout_black);
		// Also adds a second banner to the main layout, so it runs on each onCreate whatever the
		// permission outcome.
		buildExitDialog();
	}
	
	void setupContent() {

		// prefs and prefsEditor are first set here, so showHelpDialog and DownloadClickListener
		// depend on setupContent having run.
		prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this); 
		prefsEditor = prefs.edit();
		
		// A data URI, as from a VIEW intent, selects the downloads tab; with no URI the video tab
		// is used.
		if(getIntent().getData() != null) {
			currentTab = 2; // Download URL Found
			sourceUri = getIntent().getData();
			Log.e("kerol ", sourceUri.toString());
			// Matches the text anywhere in the URI; the dialog's OK finishes the activity. The
			// return skips the tab and fragment setup below.
			if(sourceUri.toString().matches(".*majorsaints.*"))
			{
				AlertDialog.Builder dialog=new AlertDialog.Builder(this);
				dialog.setMessage("You can't download any copyright issues");
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
				  dialog.show();
				  return;	
			}
			
			// Each pattern needs a literal "." before the type, anywhere in the URI, so a path word
			// such as "/mp4/" does not count. The first match wins: a URI containing both ".3gp" and
			// ".mp4" gets ".3gp". If nothing matches, the extension is ".mp4".
			if(sourceUri.toString().matches(".*\\.3gp.*")) fileExtension = ".3gp";
			else if(sourceUri.toString().matches(".*\\.mp4.*")) fileExtension = ".mp4";
			else if(sourceUri.toString().matches(".*\\.avi.*")) fileExtension = ".avi";
			else if(sourceUri.toString().matches(".*\\.mp3.*")) fileExtension = ".mp3";
			else if(sourceUri.toString().matches(".*\\.wmv.*")) fileExtension = ".wmv";			
			else if(sourceUri.toString().matches(".*\\.wma.*")) fileExtension = ".wma";	
			else if(sourceUri.toString().matches(".*\\.mpg.*")) fileExtension = ".mpg";
			else if(sourceUri.toString().matches(".*\\.flv.*")) fileExtension = ".flv";
			else if(sourceUri.toString().matches(".*\\.mkv.*")) fileExtension = ".mkv";
			else if(sourceUri.toString().matches(".*\\.swf.*")) fileExtension = ".swf";
			else if(sourceUri.toString().matches(".*\\.mov.*")) fileExtension = ".mov";
			else fileExtension = ".mp4";
			
			// Gives a name such as "AVD_" plus the current milliseconds plus ".mp4", used when the
			// user types no name.
			fileName = "AVD_" + System.currentTimeMillis() + fileExtension;
			
			try {
				
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The transparent window background lets the inflated layout's own shape show.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				RelativeLayout dialoglayout = (RelativeLayout)LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_download, null);
				final EditText edt = (EditText)dialoglayout.findViewById(R.id.edt_save);
				// The name is only a hint and the field starts empty, so leaving it empty keeps
				// the generated fileName.
				edt.setHint(fileName);
				
				RelativeLayout layout_cancel = (RelativeLayout)dialoglayout.findViewById(R.id.layout_cancel);
				RelativeLayout layout_download = (RelativeLayout)dialoglayout.findViewById(R.id.layout_download);
				
				dialog.setContentView(dialoglayout);
				
				layout_cancel.setOnClickListener(new CancelClickListener(dialog));
				layout_download.setOnClickListener(new DownloadClickListener(edt, dialog));
				
				dialog.show();
				
			} catch (Exception e) {
				DownloadItem item = new DownloadItem();
				
				item.setFileName(fileName);
				item.setUrl(sourceUri.toString());
				item.setState(0);
				
				DownloadManager.enqueue(item);
				DownloadManager.startDownload();
			}
		}else{
			currentTab = 1;
		}
		
		/*************Content, Tabs ***********/
		contentFrame = (FrameLayout)findViewById(R.id.content_frame);

		videoTab = (RelativeLayout)findViewById(R.id.layout_video);
		downloadTab = (RelativeLayout)findViewById(R.id.layout_download);
		menuTab = (RelativeLayout)findViewById(R.id.layout_menu);
		
		videoLabel = (TextView)findViewById(R.id.txt_video);
		downloadLabel = (TextView)findViewById(R.id.txt_download);
		menuLabel = (TextView)findViewById(R.id.txt_menu);
		
		// A VideoFragment is always committed first; the updateTabs call below later replaces it
		// to match currentTab, for example with a DownloadFragment when currentTab is 2.
		VideoFragment fragment = new VideoFragment();
		fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();        
        
        updateTabs();
        /*************End Content Tabs**************/
        
        /**********Help Dialog**************/
        showHelpDialog();
        /*******End Help Dialog**************/
	}

	public void clickEventVideo(View v) {
		currentTab = 1;
		// These handlers only store the chosen tab once tabSwitchPending is true, and the view is
		// not redrawn.
		if(AppConfig.tabSwitchPending != true) updateTabs();
	}
	
	public void clickEventDownload(View v) {
		currentTab = 2;
		if(AppConfig.tabSwitchPending != true) updateTabs();
	}
	
	public void clickEventMenu(View v) {
		currentTab = 3;
		if(AppConfig.tabSwitchPending != true) updateTabs();
	}
	
	public void selectVideoTab() {
		currentTab = 1;
		if(AppConfig.tabSwitchPending != true) updateTabs();
	}
	
	/**
	 * Starts a new thread on each call only to send message 0, so the redraw happens on the main
	 * thread after the caller has returned.
	 */
	void updateTabs() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				
				tabHandler.sendEmptyMessage(0);
			}
		}).start();

	}
	
	/**
	 * Closes the name dialog without queuing anything.
	 */
	class CancelClickListener implements View.OnClickListener {

		private final Dialog dialog;

		CancelClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View arg0) {
			this.dialog.dismiss();
		}
	}
	
	class DownloadClickListener implements View.OnClickListener {

		private final EditText editText;
		private final Dialog dialog;

		DownloadClickListener(EditText editText, Dialog dialog) {
			this.editText = editText;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View arg0) {
			
			DownloadItem item = new DownloadItem();
			// A typed name gets the detected extension added: "clip" with ".mp4" becomes
			// "clip.mp4", while "clip.mp4" becomes "clip.mp4.mp4".
			if(!editText.getText().toString().equals("")) fileName = editText.getText().toString() + fileExtension;
			
			item.setFileName(fileName);
			item.setUrl(sourceUri.toString());
			item.setState(0);
			
			DownloadManager.enqueue(item);
			DownloadManager.startDownload();
			
			// Counts queued downloads in preferences; the rate dialog appears at 3, 6, 9 and so
			// on, until "rate_complete" is true.
			int downloadCount = prefs.getInt("download", 0) + 1;
			boolean rate_complete = prefs.getBoolean("rate_complete", false);
			
			prefsEditor.putInt("download", downloadCount);
			prefsEditor.commit();
			
			if(!rate_complete && (downloadCount % 3 == 0)) {
				new RateDialog(MainActivity.this).show();				
			}
			
			dialog.dismiss();
			// currentTab is still 2 from setupContent unless a tab was clicked, so this usually
			// shows the downloads tab.
			updateTabs();
		}
	}
	
	private void showHelpDialog() {

		// "show_help" is saved as true before the dialog is built, so the help appears only while
		// the stored flag is false.
		boolean show = prefs.getBoolean("show_help", false);
		
		if(!show) {
			prefsEditor.putBoolean("show_help", true);
			prefsEditor.commit();
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getResources().getString(R.string.help_title));
			dlg.setMessage(getResources().getString(R.string.help_msg));
			// The empty listener needs no code, because the button closes the dialog by default.
			dlg.setNegativeButton(getResources().getString(R.string.help_close), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			});
			
			dlg.setPositiveButton(getResources().getString(R.string.help_tutorial), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					// The catch covers a device with no app to handle the VIEW intent.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=jTha2yhs3FE")));
					} catch (Exception e) {
						
					}
				}
			});
			
			dlg.show();
		}
	}
	
	protected void buildExitDialog() {
		
		// This AdView goes into the exit dialog; the mAdView further down goes into the main
		// layout.
		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.g);
		adView.setAdUnitId(AppConfig.bannerAdUnitId);
		AdRequest adRequest = new AdRequest.Builder()
		  .build();
		adView.loadAd(adRequest);
		
		exitDialog = new Dialog(this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout dialogView = (LinearLayout)inflater.inflate(R.layout.dialog_exit, null);
		
		RelativeLayout cancel = (RelativeLayout)dialogView.findViewById(R.id.layout_no);
		RelativeLayout ok = (RelativeLayout)dialogView.findViewById(R.id.layout_yes);
		
		LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.layout_ads);
		layout.addView(adView);
		exitDialog.setContentView(dialogView);	
		
		// Cancelling, as with Back or a touch outside, hides the overlay that onKeyDown showed.
		exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				
				blackOverlay.setVisibility(View.GONE);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				exitDialog.dismiss();				
				blackOverlay.setVisibility(View.GONE);
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Dismisses the dialog before finishing, so its window is closed along with the
				// activity.
				exitDialog.dismiss();
				blackOverlay.setVisibility(View.GONE);
				finish();
			}
		});
		
		/******** Banner ad ********/
		
		AdView mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.a);
		mAdView.setAdUnitId(AppConfig.bannerAdUnitId);
		AdRequest mAdRequest = new AdRequest.Builder()
		  .build();
		mAdView.loadAd(mAdRequest);
		
		// Looked up on the activity rather than dialogView, so this is the layout_ads of the main
		// screen, not the one in the dialog.
		LinearLayout layout_ads = (LinearLayout)findViewById(R.id.layout_ads);
		layout_ads.addView(mAdView);
		
		// The web view inside the exit dialog uses the same error fallback as the intro screen.
		final WebView webView = (WebView) dialogView.findViewById(R.id.webview);		
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	webView.loadUrl("file:///android_asset/ban.html");
            }
        });
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("https://promo-page.example/contact.html?id=53473");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){

			// Returning true consumes Back, so the activity closes only through the dialog's yes
			// button.
			case KeyEvent.KEYCODE_BACK:{

				blackOverlay.setVisibility(View.VISIBLE);
				exitDialog.show();
				return true;
			}
		}
		
		// Other keys, such as volume, go on to the default handling.
		return super.onKeyDown(keyCode, event);        
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwarding lets the helper match the result and run the success, denied or
		// permanent-deny listener.
		permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
