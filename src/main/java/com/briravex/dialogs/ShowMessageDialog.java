/*
 * A plain alert dialog that only shows the given message, with no buttons set here.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;

public class ShowMessageDialog extends AlertDialog {
	public ShowMessageDialog(Context context, String message) {
		super(context);
		setMessage(message);
	}
}
