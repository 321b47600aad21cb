package com.galroro.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.galroro.classes.ListItem;

import java.util.ArrayList;

/**
 * Base of the app's list adapters over ListItems: holds the context, the row layout, the items
 * and the click listener every row gets. Subclasses bind rows in getView.
 */
public abstract class GalroroListAdapter extends BaseAdapter {
	protected Context context;
	protected int layout;
	protected ArrayList<ListItem> items;
	protected View.OnClickListener onItemClickListener;
	/**
	 * The host's wish to hide its action bar while the list scrolls; kept for subclasses, the
	 * adapter itself does not act on it.
	 */
	protected boolean hideActionBar;

	public GalroroListAdapter(Context context, int layout, ArrayList<ListItem> items,
			View.OnClickListener onItemClickListener, boolean hideActionBar) {
		this.context = context;
		this.layout = layout;
		this.items = items;
		this.onItemClickListener = onItemClickListener;
		this.hideActionBar = hideActionBar;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
