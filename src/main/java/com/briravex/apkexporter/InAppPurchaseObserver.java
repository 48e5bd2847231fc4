/*
 * Tracks two flags, whether billing is available and whether the pro version is bought, by reading
 * the billing service in update. Both flags start false, and each is overwritten only when a fresh
 * read differs from it. Each change goes out as its own broadcast inside this app, so receivers
 * hear about changes and don't need to poll. buyProVersion starts the purchase flow for a result;
 * the caller routes that result back to onPurchaseResult, which reads both flags again.
 */
package com.briravex.apkexporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

import billing.BillingService;

/**
 * Keeps the billing availability and the pro version's purchase state, and broadcasts the
 * matching action whenever one of them changes.
 */
public class InAppPurchaseObserver {
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = "com.briravex.apkexporter.BILLING_AVAILABILITY_STATE_CHANGED";
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = "com.briravex.apkexporter.PRO_VERSION_STATE_CHANGED";

	private static final String PRO_VERSION_PRODUCT = "pro_version";

	private final Context iContext;
	private final BillingService iBillingService = new BillingService();
	private boolean iBillingAvailable = false;
	private boolean iProVersionPurchased = false;

	public InAppPurchaseObserver(Context context) {
		iContext = context;
	}

	public void update() {
		boolean billing_available = iBillingService.isAvailable();
		// The purchase is read only when billing is available; otherwise it counts as not bought,
		// so losing billing also clears the pro state and sends both broadcasts.
		boolean pro_version_purchased = billing_available && iBillingService.isPurchased(PRO_VERSION_PRODUCT);
		if (billing_available != iBillingAvailable) {
			iBillingAvailable = billing_available;
			broadcast(ACTION_BILLING_AVAILABILITY_STATE_CHANGED);
		}
		if (pro_version_purchased != iProVersionPurchased) {
			iProVersionPurchased = pro_version_purchased;
			broadcast(ACTION_PRO_VERSION_STATE_CHANGED);
		}
	}

	private void broadcast(String action) {
		LogUtilities.show(this, String.format("Broadcasting '%s'", action));
		// setPackage limits delivery to receivers in this app's own package.
		iContext.sendBroadcast(new Intent(action).setPackage(iContext.getPackageName()));
	}

	public boolean isBillingAvailable() {
		return iBillingAvailable;
	}

	public boolean isProVersionPurchased() {
		return iProVersionPurchased;
	}

	public void buyProVersion(Activity activity, int request_code) {
		activity.startActivityForResult(iBillingService.getPurchaseIntent(PRO_VERSION_PRODUCT), request_code);
	}

	/**
	 * The purchase flow has ended, paid or not: the state is read again.
	 */
	public void onPurchaseResult(int result_code, Intent intent) {
		LogUtilities.show(this, String.format("Purchase flow ended with result %d", result_code));
		update();
	}
}
