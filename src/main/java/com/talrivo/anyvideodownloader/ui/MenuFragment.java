/*
 * Builds the settings screen: a count of saved files, deleting them, choosing the save folder,
 * sharing an invite text, opening two web pages, sending feedback mail and showing help. Deletion
 * runs deleteTask on a new thread, which removes everything under videoPath, recounts the folder
 * and posts to deleteHandler, which shows a toast and rewrites the count on the main thread.
 * videoPath is set by the delete row's click before the confirm dialog, so deleteTask relies on
 * that order. The chosen folder is stored under the "save_dir" preference.
 */
package com.talrivo.anyvideodownloader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivo.anyvideodownloader.MainActivity;
import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.config.FilePickerDialog;

import java.io.File;

public class MenuFragment extends Fragment {
	/**
	 * Set on each delete click before the dialog; deleteTask reads it on its own thread.
	 */
	String videoPath;
	MainActivity activity;
	/**
	 * Written on the worker thread and read by deleteHandler after the message that follows it.
	 */
	int videoCount;
	TextView countText;
	
	/**
	 * Every exception is swallowed and a null listing posts nothing, so a failed pass shows
	 * neither the toast nor a new count.
	 */
	Runnable deleteTask = new Runnable() {
		@Override
		public void run() {
			try{
				File dir = new File(videoPath);
				File [] fileArray = dir.listFiles();
				if(fileArray == null){}
				else{
				    for(File f:fileArray){
				        deleteRecursive(f);
				    }
				    // Recounted after deleting, so entries that could not be removed still count.
				    videoCount = dir.listFiles().length;
				    // Views are changed only through the handler, never on this thread: message 0
				    // shows the toast, then message 1 updates the count.
				    deleteHandler.sendEmptyMessage(0);
				    deleteHandler.sendEmptyMessage(1);
				}
			}catch (Exception e) {
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor, so its messages run on the looper of the thread that
	 * creates the fragment.
	 */
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0)
				try{
					// Guarded by a catch so an exception here does not reach the looper.
					Toast.makeText(getActivity(), "Delete completed", Toast.LENGTH_SHORT).show();
				}catch (Exception e) {
				}
			if(msg.what == 1){
				countText.setText( videoCount + " " + getActivity().getResources().getString(R.string.delete_video2));
			}
		}
	};	

	/**
	 * Function to recursively delete all subdirectories
	 * 
	 * @param dir represents root directory
	 */
	void deleteRecursive(File dir) {    
		// Deletes children before their parent, since File.delete fails on a directory that still
		// has entries; each return value is ignored.
		if (dir.isDirectory())    	
			for (File child : dir.listFiles())
				deleteRecursive(child);
		dir.delete();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_menu, container, false);
        RelativeLayout delLayout = (RelativeLayout) v.findViewById(R.id.del_video);
        RelativeLayout pathLayout = (RelativeLayout) v.findViewById(R.id.path_video);
        RelativeLayout shareLayout = (RelativeLayout) v.findViewById(R.id.share);
        RelativeLayout rateLayout = (RelativeLayout) v.findViewById(R.id.rate);
        RelativeLayout suggestLayout = (RelativeLayout) v.findViewById(R.id.suggest);
        RelativeLayout moreappsLayout = (RelativeLayout) v.findViewById(R.id.moreapps);
        RelativeLayout helpLayout = (RelativeLayout) v.findViewById(R.id.help);
        countText = (TextView) v.findViewById(R.id.txt_video);
        
        activity = (MainActivity) getActivity();
        // A missing folder makes listFiles return null, which counts as 0.
        File[] saved = new File(AppConfig.getSaveDirectory(activity)).listFiles();
        videoCount = saved == null ? 0 : saved.length;
        // Posted rather than set directly; the handler writes countText when the message runs.
        deleteHandler.sendEmptyMessage(1);
        
        TextView version = (TextView)v.findViewById(R.id.version);
        try {
			// If the package lookup throws, the version text stays unset.
			version.setText("Any Video Downloader Version : " +  getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

        delLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
            	// Read on every click so a newly picked folder is used.
            	videoPath = AppConfig.getSaveDirectory(getActivity());
                
            	confirmDeleteVideos();
            }
        });
        
        pathLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
        		FilePickerDialog fpd = new FilePickerDialog(activity);
        		fpd.setCancelable(false);
        		FilePickerDialog.showPicker(activity, new FilePickerDialog.OnFileSelectedListener() {
        			
            		@Override
                    public void onFileSelected(String filename) {
                        // commit writes the preference synchronously on the main thread.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("save_dir", filename).commit();
                }
        		});				
            }
        });
        
        shareLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
            	// The catch covers the case where no app can handle the intent.
            	try{
	                String msg = getResources().getString(R.string.invite);
	
	                Intent shareIntent = new Intent();
	                shareIntent.setAction(Intent.ACTION_SEND);
	                shareIntent.setType("text/*");
	                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
	                startActivity(shareIntent); 
            	}catch (Exception e) {
            		
            	}
            }
        });
        
        rateLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
            	// Opens a web page through ACTION_VIEW; failures are swallowed.
            	try{
	            	Intent intent  = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talrivo.anyvideodownloader"));            
	                startActivity(intent);
            	}catch (Exception e) {
            		
            	}
            }
        });

        suggestLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
            	try{
	                // SENDTO with a mailto URI opens a mail app with the subject filled in.
	                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:feedback@mail.example"));
	                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggest to Any Video Downloader(AVD)");
	                getActivity().startActivity(emailIntent);	        
            	}catch (Exception e) {        		
            	}
            }
        });
        
        moreappsLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
            	try{
	            	Intent intent  = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse("https://play.google.com/store/search?q=exampledeveloper"));            
	                getActivity().startActivity(intent);
            	}catch (Exception e) {
            		
            	}
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener(){ 
    		
            @Override
            public void onClick(View v) {
            	showHelpDialog();
            }
        });

    	// Cleared once this view is built, as DownloadFragment does.
    	AppConfig.tabSwitchPending = false;
       return v;
	}
	
	/**
	 * Yes starts deleteTask on a new thread; No passes a null listener, which only dismisses the
	 * dialog.
	 */
	public void confirmDeleteVideos(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());    
        
        builder.setMessage(getActivity().getResources().getString(R.string.ru_del_video));
        
        builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
             @Override
             public void onClick(DialogInterface dialog, int which)
             {
        		Thread delThread = new Thread(deleteTask);
        		delThread.start();
            	
             }
        }); 
        
        builder.setNegativeButton(getActivity().getResources().getString(R.string.no), null); 
        builder.show();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	  /**
	   * Close has an empty listener and only dismisses; the tutorial button opens a video page
	   * through ACTION_VIEW, swallowing failures.
	   */
	  private void showHelpDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	
			builder.setTitle(getResources().getString(R.string.help_title));
			builder.setMessage(getResources().getString(R.string.help_msg));
			builder.setNegativeButton(getResources().getString(R.string.help_close), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	    	builder.setPositiveButton(getResources().getString(R.string.help_tutorial), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=EXAMPLEVID0")));
					}catch (Exception e) {
					}
				}
			});
	    	
	    	builder.show();
	    }
}
