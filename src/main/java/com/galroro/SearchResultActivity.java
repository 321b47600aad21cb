/*
 * Shows search results under a drawer-based base activity, using the layout's toolbar as the
 * action bar with Up enabled when present. Both menu branches defer to the base class, and each
 * resume records this activity's local class name in preferences with "0".
 */
package com.galroro;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class SearchResultActivity extends GalroroDrawerActivity {
    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_search_result;
    }

    @Override
    public void initToolbar() {
        // Replaces the base toolbar setup rather than extending it: the toolbar found in this
        // layout becomes the support action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void initControls() {
        super.initControls();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_search_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }
}
