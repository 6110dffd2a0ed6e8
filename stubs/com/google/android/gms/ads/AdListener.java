/*
 * Stand-in for the ad service's listener. a() is told of a loaded ad (never, here), a(int) of a
 * failed load; b() and c() are the other events, which the stand-in never sends.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void a() {
	}

	public void a(int errorCode) {
	}

	public void b() {
	}

	public void c() {
	}
}
