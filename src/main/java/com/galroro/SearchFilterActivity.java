/*
 * Hosts the search filter screen with an Up button and a Save menu item. Save is passed to the
 * SearchFilterFragment in search_filter_container, if one is there, and all other items go to the
 * base class.
 */
package com.galroro;

import android.view.Menu;
import android.view.MenuItem;

import com.galroro.fragment.SearchFilterFragment;

public class SearchFilterActivity extends GalroroActionBarActivity {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_search_filter;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initControls() {
        super.initControls();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_search_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                SearchFilterFragment sff = (SearchFilterFragment) getSupportFragmentManager().findFragmentById(R.id.search_filter_container);
                // Without a fragment in the container, Save does nothing but is still reported as
                // handled.
                if (sff != null) {
                    sff.onSaveClicked();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
