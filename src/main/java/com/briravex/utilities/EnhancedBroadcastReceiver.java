package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers and unregisters itself. The actions get a filter of their own, so
 * they are received even when the given filter asks for data that their intents don't carry.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	private boolean iEnabled = false;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}

	public void enable(IntentFilter intent_filter, String... actions) {
		disable();
		IntentFilter actions_filter = new IntentFilter();
		for (String action : actions) actions_filter.addAction(action);
		iContext.registerReceiver(this, intent_filter);
		iContext.registerReceiver(this, actions_filter);
		iEnabled = true;
		onEnabled();
	}

	public void disable() {
		if (iEnabled) {
			iContext.unregisterReceiver(this);
			iEnabled = false;
		}
	}

	protected void onEnabled() {
	}
}
