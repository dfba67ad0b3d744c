package com.att.ui.adapters;

import android.view.View;

/**
 * Used to facilitate decoupling of view logic and general adapter logic
 */
public interface ViewProvider<Item> {
	/**
	 * Returns a view object for an item
	 * @param data the item to display
	 * @param position position of the item
	 * @param convertView view to reuse, if any
	 */
	View getView(Item data, int position, View convertView);

	/**
	 * Returns an int identifier for the view type the item should have
	 * @param item the item to classify
	 */
	int getViewItemType(Item item);
	
	/**
	 * Returns count of total number of view types this view provider supports
	 */
	int getViewTypeCount();
}
