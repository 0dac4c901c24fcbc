// Stand-in for Google Mobile Ads, which no registry here serves: no ads are fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** Loaded by loadAd; show() stands for an ad that the user closes at once. */
public class InterstitialAd {
	AdListener listener;
	boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Loaded at once, with none of the real class's asynchronous fetch or onAdLoaded call.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (listener != null)
			listener.onAdClosed();
	}
}
