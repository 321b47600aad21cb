/*
 * Lays out named categories inside a vertical scroll view, each as a hidden title view followed by
 * a TableLayout of rows. A CategoryGridAdapter supplies item counts and cell views; whenever its
 * data set changes, every table is emptied and refilled with rows of itemsPerRow weighted cells.
 * Each scroll uses cached row rectangles, rebuilt after a layout, and tells the adapter to show or
 * hide the images of cells in rows entering or leaving the visible band, tracking each row's state
 * in its Boolean tag. Reaching the bottom calls the adapter's onScrollEnd.
 */
package com.galroro.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galroro.R;
import com.galroro.classes.CategoryItem;
import com.galroro.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CategoryGridView extends ScrollView{
	private Context context;
	/**
	 * Keyed by category name and guarded by its own lock; as a HashMap its iteration order is
	 * unrelated to the on-screen order of categories.
	 */
	private HashMap<String, CategoryItem> categories = new HashMap<String, CategoryItem>();
	private LinearLayout mainContainer;
	private CategoryGridAdapter itemAdapter;
	/**
	 * Maps each row to its rectangle in mainContainer coordinates, which line up with the scroll
	 * offset used by refreshVisibility.
	 */
	private HashMap<TableRow, Rect> rowCoords = new HashMap<TableRow, Rect>();
	private int itemsPerRow = 4;

	private int titleBackground = 0xFF6E7379;
	private int titleColor = 0xFFBEC1C6;

	private ScrollViewListener scrollViewListener = null;

	private boolean isUpdated = false;
	private int lastScrollY = 0;
	/**
	 * Both paddings are in dp and converted with Utils.dipToPx only when rows are built, so
	 * changes apply from the next refill.
	 */
	private int paddingRow = 0; //dp
	private int paddingColumn = 0; //dp
	private boolean autoUpdateCategoryVisibility = true;
	
	public CategoryGridView(Context context) {
		super(context);
		init(context);
	}

	public CategoryGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}

	public CategoryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		this.context = context;

		mainContainer = new LinearLayout(context);
		mainContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpMainContainer = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mainContainer.setLayoutParams(lpMainContainer);

		addView(mainContainer);
	}

	public boolean hasOverlappingRendering(){
		return false;
	}

	public void addCategory(String name, String title, int backgroundId, int iconId){
		LinearLayout categoryView = (LinearLayout) ((LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_grid_category_title, null); 
		TextView categoryTextView = (TextView) categoryView.findViewById(R.id.tv_title);
		ImageView categoryIcon = (ImageView) categoryView.findViewById(R.id.iv_title);
		categoryView.setBackgroundResource(backgroundId);
		categoryTextView.setText(title);
		categoryIcon.setImageResource(iconId);
		categoryView.setVisibility(View.GONE);

		TableLayout categoryContainer = new TableLayout(context);

		LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		categoryContainer.setLayoutParams(lpContainer);


		// Title then table are appended, so each category adds two consecutive children and the
		// last child is always a table.
		mainContainer.addView(categoryView);
		mainContainer.addView(categoryContainer);


		CategoryItem gci = new CategoryItem(name, categoryView, categoryContainer);
		synchronized(categories){
			// Reusing a name replaces the map entry, while the earlier title and table stay in
			// mainContainer.
			categories.put(name, gci);
		}
	}

	public void setCategoryVisibility(String name, int visibility){
		CategoryItem gci;
		synchronized(categories){
			gci = categories.get(name);
		}
		if (gci != null){
			View titleView = gci.getCategoryTitle();
			titleView.setVisibility(visibility);
		}
	}

	public void addCategoryRow(String name, TableRow row){
		CategoryItem gci;
		synchronized(categories){
			gci = categories.get(name);
		}
		if (gci != null){
			gci.getCategoryTable().addView(row);			
			updateCategoryVisibility(name);
		}
	}

	public void updateCategoryVisibility(String name){
		if (autoUpdateCategoryVisibility){
			CategoryItem gci;
			synchronized(categories){
				gci = categories.get(name);
			}
			if (gci != null){
				// Visible exactly when the table has at least one row; clearing a category
				// therefore hides its title again.
				gci.getCategoryTitle().setVisibility(gci.getCategoryTable().getChildCount()>0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void updateCategoriesVisibility(){		
		for (String name:categories.keySet()){
			updateCategoryVisibility(name);
		}		
	}

	public void clearCategory(String name){
		CategoryItem gci;
		synchronized(categories){
			gci = categories.get(name);
		}
		if (gci != null){
			gci.getCategoryTable().removeAllViews();
			updateCategoryVisibility(name);
		}
	}

	public Set<String> getCategoryNames(){
		synchronized(categories){
			// Returns the map's live key set rather than a copy, so later additions show through
			// it.
			return categories.keySet();
		}
	}

	public void clearGrid(){
		rowCoords.clear();
		synchronized(categories){
			for (String name : categories.keySet()){
				// clearCategory takes the same lock again, which Java allows because monitors are
				// reentrant.
				clearCategory(name);
			}
		}
	}

	private void refillGridContent(){
		synchronized(categories)
		{
			for (String name : categories.keySet()){
				CategoryItem gci = categories.get(name);
				int itemCount = itemAdapter.getItemCount(name);


				Log.d("dx", (context+"Found category "+name));
				
				// With 10 items and 4 per row, rows start at 0, 4 and 8; the last covers indexes 8
				// to 11, holds items 8 and 9 and is padded with two empty cells.
				for (int i=0; i<itemCount; i+=itemsPerRow){
					TableRow tr = createGridRow(name, i, (itemsPerRow+i)-1);
					addCategoryRow(name, tr);
					// refreshVisibility reads this tag: true marks a row whose images count as
					// shown, false makes a later scroll call showImage once the row is in view.
					tr.setTag(itemAdapter.isInitialDraw());
				}

				if (gci != null){
					gci.getCategoryTable().setTag(itemCount);
				}			
			}
		}

		updateCategoriesVisibility();
		// After a fill that is not the initial draw, rows are measured 200 ms later and the
		// current scroll position is replayed so that onScrollChanged refreshes visibility; the
		// Handler posts to the calling thread's looper.
		if (!itemAdapter.isInitialDraw()){
			Handler handler = new Handler();
			Runnable r = new Runnable(){
				public void run() {
					if (rowCoords.size()==0) calcRowCoords();
					onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());//to invoke refreshVisibility()
				}      	   
			};
			handler.postDelayed(r, 200);
		}
	}

	private TableRow createGridRow(String name, int from, int to){
		TableRow tr = new TableRow(context);
		int itemCount = itemAdapter.getItemCount(name);

		int added = 0;
		for (int i=from; i<=to; i++){
			if (i>=itemCount) break;
			View v = createItemView(name, i, tr);
			if (v!=null){
				tr.addView(v);
				added += 1;
			}
		}

		// Empty weighted cells keep every row at itemsPerRow columns of equal width, even when the
		// adapter returned null for some positions.
		for (int i=added; i<itemsPerRow; i++){
			tr.addView(createEmptyView());
		}

		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		lp.bottomMargin = Utils.dipToPx(this.context, paddingRow);
		tr.setLayoutParams(lp);

		return tr;
	}

	private View createItemView(String name, int pos, ViewGroup parent){
		View v = itemAdapter.getView(name, pos, null, parent);
		
		if (v!=null){
			// Zero width with weight 1 splits the row evenly; half the column padding goes on each
			// side, so paddingColumn 8 gives 4 dp per side, and integer division turns 5 into 2.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			lp.weight = 1F;
			lp.leftMargin = Utils.dipToPx(this.context, this.paddingColumn/2);
			lp.rightMargin = Utils.dipToPx(this.context, this.paddingColumn/2);

			v.setLayoutParams(lp);
		}

		return v;
	}

	private View createEmptyView(){
		TableRow.LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp.weight = 1F;
		FrameLayout emptyLayout = new FrameLayout(context);	
		emptyLayout.setLayoutParams(lp);

		return emptyLayout;
	}

	public int getTitleBackground() {
		return titleBackground;
	}

	public void setTitleBackground(int titleBackground) {
		this.titleBackground = titleBackground;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getItemsPerRow() {
		return itemsPerRow;
	}

	public void setItemsPerRow(int itemsPerRow) {
		this.itemsPerRow = itemsPerRow;
	}

	public void setAdapter(CategoryGridAdapter adapter){
		this.itemAdapter = adapter;
		// Each adapter given gets a new observer, and any change or invalidation it reports clears
		// and rebuilds the whole grid.
		this.itemAdapter.registerDataSetObserver(new GridDataSetObserver());
	}

	class GridDataSetObserver extends DataSetObserver{
		public void onChanged(){
			super.onChanged();
			Log.d("dx", "GridDataSetObserver.onChanged()");
			clearGrid();
			refillGridContent();
		}

		public void onInvalidated(){
			super.onInvalidated();
			onChanged();
		}
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		lastScrollY = t;

		// The clearing has to come before the size check below, so rectangles made stale by a
		// layout are rebuilt in this same call.
		if (isUpdated) {
			rowCoords.clear();
			isUpdated = false;
		}

		// Row positions are computed once and reused until clearGrid empties the map or a new
		// layout marks them stale.
		if (rowCoords.size()==0)
			calcRowCoords();

		refreshVisibility(false);
		
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);

		int y = this.getScrollY();
		// The last child is the last category's table; with no categories getChildAt returns null
		// and the bottom check is skipped.
		View mContainer = mainContainer.getChildAt(mainContainer.getChildCount() - 1); 

		if (mContainer == null) return;

		// Example: table bottom 2000, view height 800 and scroll 1200 give diff 0, so onScrollEnd
		// runs; requiring y above zero keeps a short grid from triggering it at the top.
		int diff = (mContainer.getBottom()-(this.getHeight()+y));           

		//if scrolled to the bottom
		if(diff<=0 && y > 0){
			// Runs on every scroll event that ends at the bottom, not once per arrival.
			itemAdapter.onScrollEnd();
		}

	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout, changed or not, marks the cached row rectangles as stale.
		isUpdated = true;
	}

	public void refreshVisibility(boolean force){
		int height = getHeight();
		// The visible band runs from lastScrollY to lastScrollY plus height, inclusive, so a row
		// just touching an edge counts as visible.
		int bottomY = lastScrollY + height;
		
		Rect scrollBounds = new Rect();
		this.getHitRect(scrollBounds);	

		for (Map.Entry<TableRow, Rect> entry: rowCoords.entrySet()){
			TableRow tr = entry.getKey(); 

			Rect rowRect = entry.getValue();			

			//if row is visible (vertical)
			if (rowRect.bottom >= lastScrollY && rowRect.top <= bottomY){
				// A row without a tag is marked shown without any showImage call.
				if (tr.getTag() == null){
					tr.setTag(true);
					Log.d("dx", "setting default as visible for row at top "+rowRect.top);
				}else{
					// By operator precedence this reduces to a false tag or force; a forced
					// refresh calls showImage for every visible row, passing each cell's column
					// index.
					if (tr.getTag() instanceof Boolean && (!(Boolean)tr.getTag() || force) ||//if was false
							force
							){
						tr.setTag(true);
						Log.d("dx", "setting VISIBLE for row at top "+rowRect.top);

						for (int j=0; j<tr.getChildCount(); j++){
							itemAdapter.showImage(tr.getChildAt(j), force, j);
						}
					}
				}
			}else{
				// Rows outside the band are hidden when untagged, shown or forced; unlike the
				// visible branch, an untagged row here does get hideImage calls.
				if (tr.getTag() == null || (tr.getTag() instanceof Boolean && (Boolean)tr.getTag() && !force) ||//if was true and not forced
						force
						){
					tr.setTag(false);
					Log.d("dx", "setting INVISIBLE for row at top "+rowRect.top);

					for (int j=0; j<tr.getChildCount(); j++){
						itemAdapter.hideImage(tr.getChildAt(j), force, j);
					}
				}
			}

		}
	}

	private void calcRowCoords(){
		//foreach category
		synchronized(categories)
		{
			for (CategoryItem gci : categories.values()){
				//calc visible positions of each row
				TableLayout categoryTable = gci.getCategoryTable();

				Rect tableRect = new Rect();
				categoryTable.getHitRect(tableRect);

				for (int i=0; i<categoryTable.getChildCount(); i++){				
					if (gci.getCategoryTable().getChildAt(i) instanceof TableRow){							
						TableRow tr = (TableRow)gci.getCategoryTable().getChildAt(i);

						// Rows already cached keep their rectangle; only rows added since the last
						// clear are measured.
						if (!rowCoords.containsKey(tr)){
							Rect rowRect = new Rect();
							tr.getHitRect(rowRect);

							// Row rectangles are relative to their table, so the table's top is
							// added: a row at 120 in a table at 500 is stored at 620.
							rowRect.top += tableRect.top;
							rowRect.bottom += tableRect.top;

							rowCoords.put(tr,  rowRect);
						}
					}
				}	
			}
		}
	}

	public int getPaddingRow() {
		return paddingRow;
	}

	public void setPaddingRow(int paddingRow) {
		this.paddingRow = paddingRow;
	}
	public int getPaddingColumn() {
		return paddingColumn;
	}

	public void setPaddingColumn(int paddingColumn) {
		this.paddingColumn = paddingColumn;
	}
	
	/**
	 * When false, titles change only through setCategoryVisibility.
	 */
	public void setAutoUpdateCategoryVisibility(
			boolean autoUpdateCategoryVisibility) {
		this.autoUpdateCategoryVisibility = autoUpdateCategoryVisibility;
	}

	public interface ScrollViewListener {
		void onScrollChanged(CategoryGridView scrollView, int x, int y, int oldx, int oldy);
	}

}
