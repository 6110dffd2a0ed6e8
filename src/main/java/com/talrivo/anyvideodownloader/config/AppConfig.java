package com.talrivo.anyvideodownloader.config;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.talrivo.anyvideodownloader.model.VideoInfo;

import java.util.LinkedList;

public class AppConfig {

    public static int notificationId = 153153;
    public static String interstitialAdUnitId = "YOUR_AD_UNIT_ID";
    public static String rewardedAdUnitId = "YOUR_AD_UNIT_ID";
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String testAdUnitId = "ca-app-pub-3940256099942544/5224354917";
    public static String hashKeyPrimary = "YOUR_HASH_KEY_PRIMARY";
    public static String hashKeySecondary = "YOUR_HASH_KEY_SECONDARY";
    public static String storedToken = "YOUR_TOKEN";

    /**
     * This list is shared across the whole process and stays null until something assigns it.
     */
    public static LinkedList<VideoInfo> cachedItems;

    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    public static int margin = 16;

    public static boolean tabSwitchPending = false;
    public static boolean adShown = false;

    /**
     * The returned path always ends in "/", so callers can append a file name directly, e.g.
     * "<external root>/Any Video Downloader/". A folder chosen in the menu ("save_dir") comes
     * first. If the external storage call throws, the app's internal files directory is used.
     */
    public static String getSaveDirectory(Context context) {
        String chosen = PreferenceManager.getDefaultSharedPreferences(context).getString("save_dir", null);
        if (chosen != null) return chosen.endsWith("/") ? chosen : chosen + "/";
        String directory = "";
        try {
            directory = Environment.getExternalStorageDirectory() + "/Any Video Downloader/";
        } catch (Exception ex) {
            directory = context.getFilesDir().getPath() + "/Any Video Downloader/";
        }
        return directory;
    }
}
