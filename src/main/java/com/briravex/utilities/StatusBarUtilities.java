package com.briravex.utilities;

import android.app.Activity;
import android.os.Build;

public class StatusBarUtilities {
	/**
	 * The status bar takes a colour from API 21 on; older versions keep theirs.
	 */
	public static void setColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.getWindow().setStatusBarColor(color);
	}
}
