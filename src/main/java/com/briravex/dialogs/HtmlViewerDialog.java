package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

/**
 * Shows the page at the url, a file:///android_asset/ one included.
 */
public class HtmlViewerDialog extends AlertDialog {
	public HtmlViewerDialog(Context context, String url) {
		super(context);
		WebView web_view = new WebView(context);
		web_view.loadUrl(url);
		setView(web_view);
	}
}
