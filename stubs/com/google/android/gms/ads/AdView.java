// Stand-in for the ad service's banner (no ad service can be had here): an ad loads at once as a
// blank one.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener iAdListener = null;
	private boolean iPaused = false;
	private boolean iDestroyed = false;

	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (!iDestroyed && iAdListener != null) iAdListener.onAdLoaded();
	}

	public void pause() {
		iPaused = true;
	}

	public void resume() {
		iPaused = false;
	}

	public void destroy() {
		iDestroyed = true;
	}
}
