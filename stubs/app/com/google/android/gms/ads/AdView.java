/*
 * Stand-in for Google's ads library (com.google.android.gms.ads): a plain view that keeps the ad unit
 * it is given. No ad network is reached and no ad is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * Drops the size, which the library's AdView keeps and returns from getAdSize.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest adRequest) {
	}
}
