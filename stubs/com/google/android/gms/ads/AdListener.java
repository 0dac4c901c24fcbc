// Stand-in for Google Mobile Ads, which no registry here serves: no ads are fetched or shown.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClosed() {
	}
}
