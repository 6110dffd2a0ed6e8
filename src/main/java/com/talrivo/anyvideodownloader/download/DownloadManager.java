/*
 * Runs a queue of downloads one at a time on AsyncTasks, keeping all state in static fields shared
 * across the app. Callers run initialize or getInstance first, which set the context and an empty
 * queue, then enqueue items and call startDownload to start a task for the head of the queue. Each
 * task streams its URL into the save directory and reports through sendUpdate to whichever Handler
 * was set last. Its onPostExecute then either starts the task for the next index or, once
 * completedCount reaches the queue size, posts a final notice and resets the queue and counters;
 * cancelAll resets the same state.
 */
package com.talrivo.anyvideodownloader.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.net.http.HttpClient;
import com.talrivo.anyvideodownloader.MainActivity;
import com.talrivo.anyvideodownloader.R;
import com.talrivo.anyvideodownloader.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class DownloadManager {
	/**
	 * Set by the constructor; notices and tasks use it to load strings, the notification service
	 * and the save directory.
	 */
	private static Context context;
	public static DownloadManager instance;
	/**
	 * Replaced with a new list on finish and on cancel rather than cleared, so anything still
	 * holding the old list keeps the old items.
	 */
	public static LinkedList<DownloadItem> queue;
	public static HttpClient client;
	public static boolean running = false;
	/**
	 * Incremented when each task begins, so it counts tasks started, including the one running,
	 * not files finished.
	 */
	static int completedCount = 0;
	/**
	 * Queue index of the running item, sent as arg1 of codes 11, 12 and 13.
	 */
	static int currentIndex = 0;
	/**
	 * Name of the file the running task writes, used for the media scan path in onPostExecute.
	 */
	static String currentFileName = "VID";
	/**
	 * Read inside the copy loop; cancelAll sets it and onPreExecute clears it for each new task.
	 */
	static boolean cancelled = false;
	/**
	 * Reset to true per task in onPreExecute, so the final notice reflects only the last task's
	 * outcome.
	 */
	static boolean success;
	static DownloadTask currentTask;
	static Handler uiHandler;

	/**
	 * Replaces the static queue and client with fresh ones, so a second construction drops any
	 * queued items.
	 */
	public DownloadManager(Context context) {
        queue = new LinkedList<DownloadItem>();
        client = new HttpClient();
        instance = this;
        this.context = context;
	}

	/**
	 * Does nothing until setHandler has run. Codes used: 0 start, 11 length, 12 percent, 13 item
	 * done, 1 run done, 3 cancelled.
	 */
	public static void sendUpdate(int what, int arg1, int arg2){
		if(uiHandler!=null){
	        Message m = new Message();
	        m.what = what;
	        m.arg1 = arg1;
	        m.arg2 = arg2;
	        uiHandler.sendMessage(m);			
		}
	}
	
	public static void initialize(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
	}

	public static void setHandler(Handler handler){
		uiHandler = handler;
	}
	
	public static void enqueue(DownloadItem item){
		queue.addLast(item);
	}
	
	/**
	 * Needs a non-empty queue, since queue.get(0) throws on an empty list. running becomes true in
	 * onPreExecute, which execute runs before it returns, so a second call only refreshes the
	 * started notice, whose ticker then counts the longer queue.
	 */
	public static boolean startDownload(){
		if(!running){
			DownloadManager.sendUpdate(0, 0, 0);
			DownloadItem item = queue.get(0);
			currentTask = new DownloadTask();
			currentTask.execute(item.getFileName(), item.getUrl());			
			currentFileName = item.getFileName();
		}
		// A failing notice is swallowed so it cannot stop a download that has already started.
		try{
			notifyStarted();
		}catch (Exception e) {
		}
		return true;
	}

	public static DownloadManager getInstance(Context context2) {
		if (instance == null) {
			instance = new DownloadManager(context2);
		}
		return instance;
	}

	/**
	 * Needs a task started earlier, since currentTask is dereferenced. cancelled is set first so
	 * the copy loop breaks at its next chunk; the reset and code 3 happen only when cancel returns
	 * true.
	 */
	public static void cancelAll(){
	
        cancelled = true;
		if(currentTask.cancel(true)){
			running = false;
			notifyCancelled();

	        queue = new LinkedList<DownloadItem>();
	        completedCount = 0;
	        currentIndex = 0;
			
			DownloadManager.sendUpdate(3, 0, 0);
		}
	}
	
	/**
	 * All four notices share the id AppConfig.notificationId, so each replaces the last. The ticker
	 * counts the whole queue, e.g. 3 items gives "3 videos..".
	 */
	public static void notifyStarted(){
		String DOWNLOAD_NOTI = context.getResources().getString(R.string.noti_start_download);
		Notification currentnotification = new Notification(R.drawable.icon_download, DOWNLOAD_NOTI, System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    notificationIntent.putExtra("frag_video", true);
	    currentnotification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		currentnotification.tickerText = queue.size()+ " videos..";
		mManager.notify(AppConfig.notificationId, currentnotification);	
	}
	
	/**
	 * Called before the counters reset, so after three items the ticker reads "3 videos download".
	 */
	public static void notifyCompleted(){
		String COMPLETE_NOTI = context.getResources().getString(R.string.noti_download_complete);
		Notification currentnotification = new Notification(R.drawable.icon_download_complete, COMPLETE_NOTI, System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    notificationIntent.putExtra("frag_video", true);
	    currentnotification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		currentnotification.tickerText = completedCount + " videos download";
		mManager.notify(AppConfig.notificationId, currentnotification);	
	}

	/**
	 * Counts the tasks started before the running one; cancelling during the third item gives "2
	 * videos download".
	 */
	public static void notifyCancelled(){
		String FAIL_NOTI = context.getResources().getString(R.string.noti_download_cancel);
		Notification currentnotification = new Notification(R.drawable.icon_fail, FAIL_NOTI, System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    notificationIntent.putExtra("frag_video", true);
	    currentnotification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		currentnotification.tickerText = (completedCount - 1) + " videos download";
		mManager.notify(AppConfig.notificationId, currentnotification);	
	}

	/**
	 * Called when completedCount equals the queue size, so with three items the ticker reads "2
	 * videos download".
	 */
	public static void notifyFailed(){
		String FAIL_NOTI = context.getResources().getString(R.string.noti_download_fail);
		Notification currentnotification = new Notification(R.drawable.icon_fail, FAIL_NOTI, System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    notificationIntent.putExtra("frag_video", true);
	    currentnotification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		currentnotification.tickerText = (completedCount - 1) + " videos download";
		mManager.notify(AppConfig.notificationId, currentnotification);	
	}
	
	/**
	 * Takes the file name and URL as its two parameters; each instance runs one queue item.
	 */
	static class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * The next percentage that will be reported.
         */
        int lastProgress = 0;

        @Override
        protected String doInBackground(String... params) {
        	completedCount++;
        	InputStream input = null;
            OutputStream output = null;
            // The directory string and name are joined with no separator added here.
            String fullFileName = AppConfig.getSaveDirectory(context) + params[0];
            try {
                URL url = new URL(params[1]);
                // This connection is used only to read the length; the bytes come from a second
                // request through url.openStream.
                URLConnection conn = url.openConnection();
                conn.connect();
                // getting file length
                int lenghtOfFile = conn.getContentLength();
                DownloadManager.sendUpdate(11, currentIndex, lenghtOfFile);
                
                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream());

                // Output stream to write file
                output = new FileOutputStream(fullFileName);

                // Each read copies at most 1024 bytes out of the buffered stream.
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Multiplying as a long before the cast keeps total*100 from overflowing;
                    // 512000 of 1024000 bytes gives 50.
                    updateProgress((int)((total*100)/lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);

                    // Checked after the chunk is written, so breaking still runs the flush and
                    // close below.
                    if(cancelled){
                    	
                    	break;
                    }
                }
                
                if(new File(fullFileName).exists()){
                	success = true;
                }
                
                output.flush();

                // closing streams
                output.close();
                input.close();
            	return null;
            } catch (Exception e) {
                try {
                	if(output != null) output.close();
                	if(input != null) input.close();
                } catch (Exception closeError) {
                }
                File file = new File(fullFileName);
                if(file.exists()){
                	Runnable deleteRunnable = new FileDeleter(file);
                	Thread deleteThread = new Thread(deleteRunnable);
                	deleteThread.start();
                }
                success = false;
            }
            return null;
        }

        // reports progress only when it reaches the next expected step, then expects two percent more
        protected void updateProgress(int progress) {
        	// Starting from 0, a download that passes every percentage sends 0, 2, 4 and so on up
        	// to 100, which is 51 messages.
        	if(lastProgress == progress){
        		lastProgress = progress + 2;
                DownloadManager.sendUpdate(12, currentIndex, progress);
        	}
        }
        
        /**
         * Deletes one file off the task thread.
         */
        class FileDeleter implements Runnable{
            private final File file;

            FileDeleter(File file) {
                this.file = file;
            }

            @Override
            public void run() {
                file.delete();
            }
        }
        
        /**
         * Runs on the UI thread. currentFileName still names the finished item here, because it is
         * switched only after the next task starts.
         */
        @Override
        protected void onPostExecute(String result) {        	
        	// Tell the media scanner about the new file so that it is
            // immediately available to the user.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + AppConfig.getSaveDirectory(context) + currentFileName)));
            // Items enqueued during a run enlarge the queue, so they extend the run instead of
            // ending it.
            if(queue.size() == completedCount){
				if(success){
					try{
						notifyCompleted();
					}catch (Exception e) {
					}
				}else{
					try{
						notifyFailed();
					}catch (Exception e) {
					}
				}
				
            	
            	DownloadManager.sendUpdate(1, 0, 0);
            	running = false;
		        queue = new LinkedList<DownloadItem>();
		        completedCount = 0;
		        currentIndex = 0;
            }else{
                // Code 13 carries the finished index, so it is sent before the increment.
                DownloadManager.sendUpdate(13, currentIndex, 0);
            	currentIndex++;
            	DownloadItem item = queue.get(currentIndex);
    			currentTask = new DownloadTask();
    			currentTask.execute(item.getFileName(), item.getUrl());   
    			currentFileName = item.getFileName();
            }
        }

        @Override
        protected void onPreExecute() {
			// Runs on the caller's thread before the background work, so a cancel or failure on an
			// earlier item does not carry over.
			running = true;
			cancelled = false;
			success = true;
            super.onPreExecute();
        }
    }
}
