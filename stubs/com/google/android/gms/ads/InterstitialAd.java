// Stand-in for the ad service's full-screen ad (no ad service can be had here): it loads at once
// as a blank one and closes as soon as it is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener iAdListener = null;
	private boolean iLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void loadAd(AdRequest request) {
		iLoaded = true;
	}

	public boolean isLoaded() {
		return iLoaded;
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void show() {
		iLoaded = false;
		if (iAdListener != null) iAdListener.onAdClosed();
	}
}
