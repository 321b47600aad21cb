/*
 * Holds one category's name together with the LinearLayout used as its title and the TableLayout
 * holding its rows; the name and table are fixed at construction, while the title view can be
 * swapped later through its setter.
 */
package com.galroro.classes;

import android.widget.LinearLayout;
import android.widget.TableLayout;

public class CategoryItem {
    private String categoryName;
    private LinearLayout categoryTitle;
    private TableLayout categoryTable;

    public CategoryItem (String _categoryName, LinearLayout _categoryTitle, TableLayout _categoryTabl) {
        categoryName = _categoryName;
        categoryTitle = _categoryTitle;
        categoryTable = _categoryTabl;
    }
    public LinearLayout getCategoryTitle () {return categoryTitle;}

    public void setCategoryTitle (LinearLayout _categoryTitle) {categoryTitle = _categoryTitle;}

    public TableLayout getCategoryTable () { return categoryTable;}
    public String getCategoryName () { return categoryName;}
}
