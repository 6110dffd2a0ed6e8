/*
 * Shows the download queue and turns DownloadManager's messages into list updates. refreshList
 * registers progressHandler with the manager, then shows an empty image or binds a
 * DownloadListAdapter to the live static queue and wires the cancel button to a confirm dialog.
 * progressHandler writes state, size and percent into queue items by index and asks refreshHandler
 * to redraw. For codes 1 and 3 it rebuilds the view first, switching to the video tab when a run
 * ends on tab 1 or 2.
 */
package com.talrivo.anyvideodownloader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talrivo.anyvideodownloader.MainActivity;
import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.adapter.DownloadListAdapter;
import com.talrivo.anyvideodownloader.adsinclude.InterstitialWebview;
import com.talrivo.anyvideodownloader.config.AppConfig;
import com.talrivo.anyvideodownloader.download.DownloadManager;

public class DownloadFragment extends Fragment {
	DownloadListAdapter adapter;
	Button cancelButton;
	ListView listView;
	ImageView emptyImage;
	RelativeLayout listLayout;
	MainActivity activity;

	    /**
	     * Built with the no-argument constructor, so it posts to the looper of the thread that
	     * creates the fragment and redraws after the current message.
	     */
	    Handler refreshHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	        	if(adapter!=null)adapter.notifyDataSetChanged();
	    	}
	    };

	    /**
	     * Receives the codes sent through DownloadManager.sendUpdate; arg1 is the queue index.
	     */
	    Handler progressHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch(msg.what){
	    		case 1:
	    		case 3: //cancel all
	    			// A cancel only rebuilds the list; a finished run may also switch tabs.
	    			if(msg.what == 3){
	    				refreshList();
	    			}else if(MainActivity.currentTab == 2 || MainActivity.currentTab == 1 ){
	    		        activity.selectVideoTab();
	    		        refreshList();
	    			}else{
	    				refreshList();
	    			}
	    			// finished and cancelled runs continue with the item updates below
	    		case 11:
	    			// For 11, arg2 is the content length and lands in size. For 12 it is the
	    			// percentage and lands in percent. The size check skips runs whose queue was
	    			// already reset to empty.
	    			if(DownloadManager.queue != null && DownloadManager.queue.size() > 0){
			    		DownloadManager.queue.get(msg.arg1).setState(0); //downloading
		    			DownloadManager.queue.get(msg.arg1).setSize(msg.arg2);				
	    			}
	    			refreshHandler.sendEmptyMessage(0);
	    			// Scrolls to the reported row; codes 1 and 3 carry index 0.
	    			listView.smoothScrollToPosition(msg.arg1);
	    		// Codes 1, 3 and 11 also reach this case, so state ends at 1 and percent takes
	    		// their arg2.
	    		case 12: //update progress
	    			if(DownloadManager.queue != null && DownloadManager.queue.size() > 0){
			    		DownloadManager.queue.get(msg.arg1).setState(1); //downloading
		    			DownloadManager.queue.get(msg.arg1).setPercent(msg.arg2);				
	    			}
	    			refreshHandler.sendEmptyMessage(0);
	    			refreshHandler.sendEmptyMessage(0);
	    			break;
	    		// Only redraws; the next item's own code 11 follows from its task.
	    		case 13:
	    			refreshHandler.sendEmptyMessage(0);
	    			break;
	    		}
	    	}	
	    };    
    
	public DownloadFragment() {
		// Keeps this fragment object, and so its handlers, across configuration changes of the
		// activity.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_download, container, false);
		listLayout = (RelativeLayout) v.findViewById(R.id.layout_list);
		cancelButton = (Button) v.findViewById(R.id.btn_cancel);
		listView = (ListView) v.findViewById(R.id.lv);
		emptyImage = (ImageView) v.findViewById(R.id.noimage);
    	AppConfig.tabSwitchPending = false;
		activity = (MainActivity) getActivity();
        refreshList();
		return v;
	}
	
	/**
	 * getInstance makes sure the static queue exists before it is read. The adapter is rebuilt on
	 * each call because finishing and cancelling replace the queue object, which is why codes 1
	 * and 3 call this method.
	 */
	public void refreshList(){
		DownloadManager.getInstance(activity);
		DownloadManager.setHandler(progressHandler);
		if(DownloadManager.queue == null || DownloadManager.queue.size() == 0){
			emptyImage.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.INVISIBLE);
		}else{
			emptyImage.setVisibility(View.INVISIBLE);
			listLayout.setVisibility(View.VISIBLE);
			
			adapter = new DownloadListAdapter(activity, DownloadManager.queue);
	        listView.setAdapter(adapter);
	
	        // button click event
	        cancelButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(activity);    
	                
	                builder.setMessage(activity.getResources().getString(R.string.ru_cancel));
	                
	                builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
	                {
	                     @Override
	                     public void onClick(DialogInterface dialog, int which)
	                     {
	                    	 // The resulting code 3 comes back to progressHandler, which rebuilds
	                    	 // the list.
	                    	 DownloadManager.cancelAll();
	                     }
	                    
	                }); 
	                
	                builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
	                {
	                     @Override
	                     public void onClick(DialogInterface dialog, int which)
	                     {
	                     }
	                    
	                }); 
	                builder.show();
	            }
	        });
		}
		
        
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
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True whenever any active network is reported, whether or not it is connected.
		return activeNetworkInfo != null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Opens InterstitialWebview each time this view is created while a network is available.
		if(isNetworkAvailable()){
		Intent i = new Intent(getContext(), InterstitialWebview.class);
		startActivity(i);
		}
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
}
