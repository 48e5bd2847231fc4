/*
 * Thin wrappers over the support library's runtime permission calls: one checks a single
 * permission, the other asks for one, and the activity gets the answer in
 * onRequestPermissionsResult with the given request code.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtilities {
	public static boolean permissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Activity activity, String permission, int request_code) {
		ActivityCompat.requestPermissions(activity, new String[] { permission }, request_code);
	}
}
