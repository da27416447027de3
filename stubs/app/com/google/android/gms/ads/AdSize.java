/* Stand-in for Google's ads library (com.google.android.gms.ads): the banner sizes the app asks for. */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
