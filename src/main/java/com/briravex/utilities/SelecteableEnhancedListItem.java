package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * An item of an EnhancedArrayAdapter that can be selected and filtered.
 */
public abstract class SelecteableEnhancedListItem implements View.OnClickListener, View.OnLongClickListener {
	private final Activity iActivity;
	private final EnhancedArrayAdapter iAdapter;
	private boolean iSelected = false;

	public SelecteableEnhancedListItem(Activity activity, EnhancedArrayAdapter adapter) {
		iActivity = activity;
		iAdapter = adapter;
	}

	public abstract int getLayout();

	/**
	 * The text the item must contain to be shown, or null to show it always.
	 */
	protected abstract String getFilter();

	protected abstract String[] getCompareableValues();

	boolean matchesFilter() {
		String filter = getFilter();
		if (filter == null) return true;
		for (String value : getCompareableValues()) if (value.contains(filter)) return true;
		return false;
	}

	public void initializeView(Context context, View view, int position) {
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
	}

	/**
	 * A long press starts a selection with this item.
	 */
	public boolean onLongClick() {
		setSelected(true);
		return true;
	}

	public boolean isSelected() {
		return iSelected;
	}

	/**
	 * Redraws the list and rebuilds the activity's menu, which changes while selecting.
	 */
	public void setSelected(boolean selected) {
		iSelected = selected;
		iAdapter.notifyDataSetChanged();
		iActivity.invalidateOptionsMenu();
	}

	public EnhancedArrayAdapter getAdapter() {
		return iAdapter;
	}
}
