package com.galroro.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a CategoryGridView: item views are asked per category, and the grid tells the
 * adapter when a row of items scrolls into view (showImage) or out of it (hideImage), and when the
 * end of the content is reached (onScrollEnd).
 */
public abstract class CategoryGridAdapter extends BaseAdapter {
	/**
	 * True: rows count as shown when they are added, so their images load right away; false: the
	 * grid decides from the scroll position after laying the rows out.
	 */
	private boolean initialDraw = true;

	public abstract View getView(String categoryName, int position, View convertView, ViewGroup parent);

	public abstract int getItemCount(String categoryName);

	public abstract boolean showImage(View v, boolean allowAnimation, int pos);

	public abstract boolean hideImage(View v, boolean allowAnimation, int pos);

	/**
	 * Called when the grid is scrolled to its end; nothing happens unless a subclass adds paging.
	 */
	public void onScrollEnd() {
	}

	/**
	 * A plain AdapterView position is served without a category.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(null, position, convertView, parent);
	}

	public boolean isInitialDraw() {
		return initialDraw;
	}

	public void setInitialDraw(boolean initialDraw) {
		this.initialDraw = initialDraw;
	}
}
