/*
 * Logs under the caller's simple class name: messages at debug level, and throwables at error
 * level with their stack trace.
 */
package com.briravex.utilities;

import android.util.Log;

public class LogUtilities {
	public static void show(Object object, String message) {
		Log.d(object.getClass().getSimpleName(), message);
	}

	public static void show(Object object, Throwable throwable) {
		Log.e(object.getClass().getSimpleName(), String.valueOf(throwable.getMessage()), throwable);
	}
}
