package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class PackageManagerUtilities {
	public static String getApplicationLabel(Context context, String package_name, String default_label) {
		try {
			PackageManager package_manager = context.getPackageManager();
			return package_manager.getApplicationLabel(package_manager.getApplicationInfo(package_name, 0)).toString();
		} catch (Exception e) {
			return default_label;
		}
	}

	/**
	 * Null when the package has no icon that can be loaded.
	 */
	public static Drawable getApplicationIcon(Context context, String package_name) {
		try {
			return context.getPackageManager().getApplicationIcon(package_name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The path of the package's APK, or null when the package isn't installed.
	 */
	public static String getPackageInstalledLocation(Context context, String package_name) {
		try {
			return context.getPackageManager().getApplicationInfo(package_name, 0).sourceDir;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Opens the system's uninstall screen for the package.
	 */
	public static void uninstallPackage(Activity activity, String package_name) {
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse(String.format("package:%s", package_name))));
	}
}
