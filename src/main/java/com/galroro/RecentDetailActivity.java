/*
 * Shows recent activity under a list-navigation spinner in the action bar, whose entries come from
 * the recent_actionbar_list array. Selecting entry 0 swaps in a LocalChatFragment created with 1,
 * and entry 1 a CallLogFragment, each tagged with its header text. The chat list is also added
 * once on creation. Session tracking hooks in Utils run around start, stop and destroy.
 */
package com.galroro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.galroro.fragment.CallLogFragment;
import com.galroro.fragment.LocalChatFragment;
import com.galroro.util.Utils;

public class RecentDetailActivity extends AppCompatActivity {

    /**
     * Header strings from the same array that feeds the spinner, so a selected position indexes it
     * directly; used as fragment tags.
     */
    private String[] tabHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_recent_detail);
        tabHeaders = getResources().getStringArray(R.array.recent_actionbar_list);
        SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.recent_actionbar_list,
                android.R.layout.simple_spinner_dropdown_item);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                Fragment f = null;
                // Positions other than 0 and 1 leave f null and the current content unchanged, yet
                // the event is still reported as handled.
                switch (itemPosition) {
                    case 0:
                        f = LocalChatFragment.newInstance(1);
                        break;
                    case 1:
                        f = CallLogFragment.newInstance();
                        break;
                }
                if (f != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.contentLayout, f, tabHeaders[itemPosition]);
                    ft.commit();
                }
                return true;
            }
        };
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Puts the chat list in place on creation, tagged with the first header.
        ft.add(R.id.contentLayout, LocalChatFragment.newInstance(1), tabHeaders[0]);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_recent_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.processSessionDestroy(this);
    }

    @Override
    public void onStart() {
        // Session start is recorded before the base onStart, while stop and destroy are recorded
        // after their base calls.
        Utils.processSessionStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.processSessionEnd(this);
    }
}
