/*
 * A string spinner adapter using the platform's simple layouts, one for the closed spinner and one
 * for its drop-down rows.
 */
package com.briravex.utilities;

import android.content.Context;
import android.widget.ArrayAdapter;

public class EnhancedSpinnerAdapter extends ArrayAdapter<String> {
	public EnhancedSpinnerAdapter(Context context, String[] strings) {
		super(context, android.R.layout.simple_spinner_item, strings);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
