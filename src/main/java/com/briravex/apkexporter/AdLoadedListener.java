package com.briravex.apkexporter;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the activity's banner once its ad has loaded.
 */
public class AdLoadedListener extends AdListener {
	private final Activity iActivity;

	public AdLoadedListener(Activity activity) {
		iActivity = activity;
	}

	@Override
	public void onAdLoaded() {
		iActivity.findViewById(R.id.ads).setVisibility(View.VISIBLE);
	}
}
