/*
 * Keeps two lists: every item given to reload, and the subset passing the filter, which is all the
 * list view sees through getCount, getItem and getView. Selection lives on the items themselves
 * and is read across all items, shown or not. View types come from the layout ids given to the
 * constructor, so a row only reuses views inflated from its own layout.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list's items and shows only those that match their filter; the filter is applied
 * again on every notifyDataSetChanged.
 */
public class EnhancedArrayAdapter extends BaseAdapter {
	private final Context iContext;
	private final int[] iLayouts;
	private final List<SelecteableEnhancedListItem> iItems = new ArrayList<SelecteableEnhancedListItem>();
	private final List<SelecteableEnhancedListItem> iShownItems = new ArrayList<SelecteableEnhancedListItem>();

	public EnhancedArrayAdapter(Context context, int[] layouts) {
		iContext = context;
		iLayouts = layouts;
	}

	/**
	 * A null list empties the adapter.
	 */
	public void reload(List<? extends SelecteableEnhancedListItem> items) {
		iItems.clear();
		if (items != null) iItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		iShownItems.clear();
		for (SelecteableEnhancedListItem item : iItems) if (item.matchesFilter()) iShownItems.add(item);
		super.notifyDataSetChanged();
	}

	public boolean isSelecting() {
		return !getSelection().isEmpty();
	}

	public List<SelecteableEnhancedListItem> getSelection() {
		List<SelecteableEnhancedListItem> selection = new ArrayList<SelecteableEnhancedListItem>();
		// Walks iItems, so items hidden by the filter stay in the selection and in
		// cancelSelection.
		for (SelecteableEnhancedListItem item : iItems) if (item.isSelected()) selection.add(item);
		return selection;
	}

	public void cancelSelection() {
		for (SelecteableEnhancedListItem item : getSelection()) item.setSelected(false);
	}

	@Override
	public int getCount() {
		return iShownItems.size();
	}

	@Override
	public SelecteableEnhancedListItem getItem(int position) {
		return iShownItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the shown list, so an item's id changes whenever the filter changes
		// what is shown.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return iLayouts.length;
	}

	@Override
	public int getItemViewType(int position) {
		int layout = getItem(position).getLayout();
		// Example: with layouts {A, B}, an item using B gets type 1; a layout not in the array
		// gets IGNORE_ITEM_VIEW_TYPE, so its views are never recycled.
		for (int i = 0; i < iLayouts.length; i++) if (iLayouts[i] == layout) return i;
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent) {
		SelecteableEnhancedListItem item = getItem(position);
		// A recycled view is reused as it is, because its view type ties it to the same layout;
		// initializeView then binds it to this item.
		View view = (convert_view != null) ? convert_view : LayoutInflater.from(iContext).inflate(item.getLayout(), parent, false);
		item.initializeView(iContext, view, position);
		return view;
	}
}
