/* Stand-in for Google's ads library (com.google.android.gms.ads): an ad request with its builder. */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
