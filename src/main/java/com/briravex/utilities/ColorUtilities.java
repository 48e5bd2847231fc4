/*
 * Resolves a colour resource id to its colour value through ContextCompat, which behaves the same
 * across API levels.
 */
package com.briravex.utilities;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorUtilities {
	public static int getColorFromResource(Context context, int resource_id) {
		return ContextCompat.getColor(context, resource_id);
	}
}
