/*
 * Stand-in for the ad service's ad sizes: the two sizes the app asks for, which the stand-in
 * AdView does not use.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize a = new AdSize();
	public static final AdSize g = new AdSize();

	private AdSize() {
	}
}
