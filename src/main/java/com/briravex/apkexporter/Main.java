/*
 * Holds the single application instance, which other code reaches through getInstance once
 * onCreate has set it. At start it launches the temporary-file cleanup and reads the purchase
 * state once. hasPayedFor then combines that purchase state with the promo-code registration
 * stored under pro-account and pro-key. Activities call checkRunnable before loading the list and
 * forward their permission and activity results to onRequestPermissionsResult and
 * onActivityResult, which answer whether the result was Main's own.
 */
package com.briravex.apkexporter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import licensing.LicenseServer;

/**
 * The application: the storage check that the list needs, the pro version (bought or
 * registered with a promo code) and the shared files' Uris.
 */
public class Main extends Application {
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 201;
	private static final int BUY_PRO_VERSION = 202;
	static final String REGISTRATION_ACCOUNT_TYPE = "com.google";
	private static final String FILE_PROVIDER_AUTHORITY = "com.briravex.apkexporter.fileprovider";

	/**
	 * Null until onCreate runs.
	 */
	private static Main iInstance = null;
	private InAppPurchaseObserver iInAppPurchaseObserver;
	/**
	 * Set true once the storage permission is seen granted, and never reset in this class.
	 */
	private boolean iRunnableChecked = false;

	public static Main getInstance() {
		return iInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		startService(new Intent(this, CleanTemporaryFilesService.class));
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		iInAppPurchaseObserver.update();
	}

	/**
	 * True once the storage permission is granted; until then it is asked for, and the answer
	 * comes to onRequestPermissionsResult.
	 */
	public boolean checkRunnable(Activity activity) {
		// When the permission is missing, the request is made and the earlier value is returned,
		// false until a grant has been seen, so the caller must wait for the result.
		if (PermissionUtilities.permissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) iRunnableChecked = true;
		else PermissionUtilities.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
		return iRunnableChecked;
	}

	public boolean isRunnableChecked() {
		return iRunnableChecked;
	}

	/**
	 * True when the storage permission that checkRunnable asked for was granted.
	 */
	public boolean onRequestPermissionsResult(Activity activity, int request_code, String[] requested_permissions, int[] grant_results) {
		// Only the first grant is read, since checkRunnable asks for a single permission; an empty
		// result array counts as refused.
		return (request_code == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION) && (grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED);
	}

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingAvailable();
	}

	public boolean hasPayedFor() {
		// Either a purchase seen by the observer, or a stored account and key that LicenseServer
		// accepts, unlocks the pro version.
		return iInAppPurchaseObserver.isProVersionPurchased() || isRegistrationKeyValid();
	}

	public boolean canUseProFeatures() {
		return hasPayedFor();
	}

	public void buyProVersion(Activity activity) {
		iInAppPurchaseObserver.buyProVersion(activity, BUY_PRO_VERSION);
	}

	/**
	 * True for the purchase flow's result, which goes no further.
	 */
	public boolean onActivityResult(int request_code, int result_code, Intent intent) {
		// Other request codes are left for the caller to handle.
		if (request_code != BUY_PRO_VERSION) return false;
		iInAppPurchaseObserver.onPurchaseResult(result_code, intent);
		return true;
	}

	public static Uri getUriFromFile(Context context, File file) {
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
	}

	/**
	 * name-language.extension when the assets hold it, else name.extension.
	 */
	public String getLocalizedAsset(String name, String extension) {
		String localized_asset = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			// Only the top level of the assets is listed. Example: for name changelog, extension
			// html and a French locale, changelog-fr.html is used when present, else
			// changelog.html; a listing error also falls back to the plain name.
			if (Arrays.asList(getAssets().list("")).contains(localized_asset)) return localized_asset;
		} catch (IOException e) {
			LogUtilities.show(this, e);
		}
		return String.format("%s.%s", name, extension);
	}

	public void clearRegistrationData() {
		// A null value removes each key, so isRegistrationKeyValid then reads null for both.
		ApplicationPreferences.putString("pro-account", null);
		ApplicationPreferences.putString("pro-key", null);
	}

	public String[] getRegistrationAvailableAccounts() {
		Account[] accounts = AccountManager.get(this).getAccountsByType(REGISTRATION_ACCOUNT_TYPE);
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	public boolean isRegistrationKeyValid() {
		return LicenseServer.isKeyValid(ApplicationPreferences.getString("pro-account"), ApplicationPreferences.getString("pro-key"));
	}
}
