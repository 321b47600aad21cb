package com.galroro.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * A SearchView (for a menu item's actionViewClass) that tells listeners when its action view is
 * expanded or collapsed.
 */
public class ExpandableSearchView extends SearchView {
	private OnSearchViewCollapsedEventListener collapsedListener;
	private OnSearchViewExpandedEventListener expandedListener;

	public ExpandableSearchView(Context context) {
		super(context);
	}

	public ExpandableSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onActionViewCollapsed() {
		super.onActionViewCollapsed();
		if (collapsedListener != null)
			collapsedListener.onSearchViewCollapsed();
	}

	@Override
	public void onActionViewExpanded() {
		super.onActionViewExpanded();
		if (expandedListener != null)
			expandedListener.onSearchViewExpanded();
	}

	public void setOnSearchViewCollapsedEventListener(OnSearchViewCollapsedEventListener listener) {
		this.collapsedListener = listener;
	}

	public void setOnSearchViewExpandedEventListener(OnSearchViewExpandedEventListener listener) {
		this.expandedListener = listener;
	}

	public interface OnSearchViewCollapsedEventListener {
		void onSearchViewCollapsed();
	}

	public interface OnSearchViewExpandedEventListener {
		void onSearchViewExpanded();
	}
}
