package com.briravex.apkexporter;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The banner with id ads in each screen, and the interstitial shown before the settings; none
 * once the pro version is paid for.
 */
public class AdsUtilities {
	/**
	 * Null once paid for.
	 */
	public static InterstitialAd loadInterstitialAd(Activity activity) {
		if (Main.getInstance().hasPayedFor()) return null;
		InterstitialAd interstitial_ad = new InterstitialAd(activity);
		interstitial_ad.loadAd(new AdRequest.Builder().build());
		return interstitial_ad;
	}

	/**
	 * Without a loaded ad the listener is told at once that it closed, so what follows the ad
	 * still runs.
	 */
	public static void showInterstitialAd(Activity activity, InterstitialAd interstitial_ad, AdListener listener) {
		if ((interstitial_ad != null) && interstitial_ad.isLoaded()) {
			interstitial_ad.setAdListener(listener);
			interstitial_ad.show();
		} else listener.onAdClosed();
	}

	/**
	 * The banner stays hidden until the listener sees its ad loaded.
	 */
	public static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		AdView ad_view = getAdView(activity);
		if (Main.getInstance().hasPayedFor()) ad_view.setVisibility(View.GONE);
		else {
			ad_view.setAdListener(listener);
			ad_view.loadAd(new AdRequest.Builder().build());
		}
	}

	private static AdView getAdView(Activity activity) {
		return activity.findViewById(R.id.ads);
	}

	public static void pauseAds(Activity activity) {
		getAdView(activity).pause();
	}

	public static void resumeAds(Activity activity) {
		getAdView(activity).resume();
	}

	public static void destroyAds(Activity activity) {
		getAdView(activity).destroy();
	}
}
