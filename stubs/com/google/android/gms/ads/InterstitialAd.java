/*
 * Stand-in for the ad service's full-screen ad: it loads through a stand-in AdView, so its
 * listener is told that no ad could be loaded, and a() (show) shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private final AdView view;

	public InterstitialAd(Context context) {
		view = new AdView(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		view.setAdListener(listener);
	}

	public void loadAd(AdRequest request) {
		view.loadAd(request);
	}

	public void a() {
	}
}
