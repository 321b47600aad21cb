/*
 * Drawer screen for the friend list, hosted by the FriendFragment at R.id.friend_fragment. At
 * startup, if the stored last activity is ChatActivity, it reopens that chat with the stored user
 * id. The toolbar search view sends each query change and submit to the fragment, swaps the
 * fragment's adapter on expand and collapse, and hides the filter item while search is open. A
 * popup menu, built once, sets the fragment's filter by item position and saves it as
 * "friend_filter". onResume then overwrites the last-activity record with this screen.
 */
package com.galroro;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.galroro.fragment.FriendFragment;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.widget.ExpandableSearchView;

public class FriendActivity extends GalroroDrawerActivity {

    private PopupMenu popup;
    /**
     * True from the first typed query until the search view collapses.
     */
    private boolean searching = false;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_friend;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initControls() {
        super.initControls();
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        String lastActivity = Prefs.getLastActivityInPrefferences(this);
        Log.e("DEBUG", "Last activity in friends is:%s", lastActivity);
        // The value compared is the local class name ChatActivity stores in its onResume; the
        // stored user id selects which chat to reopen.
        if(!TextUtils.isEmpty(lastActivity) && "ChatActivity".equals(lastActivity)) {
            String userId = Prefs.getLastActivityUserIdInPrefferences(this);
            Utils.showChat(this, userId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_friend, menu);
        final MenuItem filterItem = menu.findItem(R.id.action_friend_filter);
        MenuItem searchItem = menu.findItem(R.id.action_friend_search);
        ExpandableSearchView searchView = (ExpandableSearchView) MenuItemCompat.getActionView(searchItem);
        // The search view gets the full screen width, so when expanded it spans the whole toolbar
        // row.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.getScreenWidth(this), FrameLayout.LayoutParams.MATCH_PARENT);
        if(searchView != null) {
            searchView.setLayoutParams(lp);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.d("dx", "Gonna search this one..." + query);
                    FriendFragment ff = (FriendFragment) getSupportFragmentManager().findFragmentById(R.id.friend_fragment);
                    if (ff != null) {
                        ff.doSearch(query);
                    }
                    // Returning false leaves the search view's own default handling in place after
                    // the fragment has searched.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    Log.d("dx", "Search Query changed to " + query);
                    searching = true;
                    FriendFragment ff = (FriendFragment) getSupportFragmentManager().findFragmentById(R.id.friend_fragment);
                    if (ff != null) {
                        ff.doSearch(query);
                    }
                    return false;
                }
            });
            searchView.setOnSearchViewCollapsedEventListener(new ExpandableSearchView.OnSearchViewCollapsedEventListener() {
                @Override
                public void onSearchViewCollapsed() {
                    Log.d("Friend", "Hiding search ");
                    searching = false;
                    // Filter and search are kept apart: the filter item reappears on collapse and
                    // is hidden on expand.
                    filterItem.setVisible(true);
                    FriendFragment ff = (FriendFragment) getSupportFragmentManager().findFragmentById(R.id.friend_fragment);
                    if (ff != null) {
                        ff.hideSearchAdapter();
                    }
                }
            });
            searchView.setOnSearchViewExpandedEventListener(new ExpandableSearchView.OnSearchViewExpandedEventListener() {
                @Override
                public void onSearchViewExpanded() {
                    filterItem.setVisible(false);
                    FriendFragment ff = (FriendFragment) getSupportFragmentManager().findFragmentById(R.id.friend_fragment);
                    if (ff != null) {
                        ff.showSearchAdapter();
                    }
                }
            });
        } else {
            Log.e("Friend","Unable to find SearchView");
        }
        // Both callbacks return true, so the search item is always allowed to expand and collapse.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                res = super.onOptionsItemSelected(item);
                break;
            case R.id.action_live_map:
                startActivity(new Intent(this, MapActivity.class));
                break;
            case R.id.action_friend_filter: {
                // The filter item may have no view of its own, for example when it sits in the
                // overflow; the popup is then anchored to the action bar view.
                View menuItemView = findViewById(R.id.action_friend_filter);
                if (menuItemView == null) {
                    menuItemView = getActionBarView();
                }
                // The popup is created once and reused, so its anchor is fixed at the first tap.
                if (popup == null) {
                    popup = new PopupMenu(this, menuItemView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_friend_filter, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            FriendFragment ff = (FriendFragment) getSupportFragmentManager().findFragmentById(R.id.friend_fragment);
                            if (ff != null) {
                                // The filter value is the clicked item's position in the popup, so
                                // menu_friend_filter's order must match the fragment's filter
                                // indices; e.g. tapping the third item sets and stores 2.
                                for (int i = 0; i < popup.getMenu().size(); i++) {
                                    if (menuItem.getItemId() == popup.getMenu().getItem(i).getItemId()) {
                                        ff.setFilter(i);
                                        Prefs.storePrefInt(FriendActivity.this, "friend_filter", i);
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }
                FriendFragment ff = (FriendFragment) getSupportFragmentManager().findFragmentById(R.id.friend_fragment);
                if (ff != null) {
                    // Checks the item for the current filter before showing; getFilter must return
                    // a valid position in the popup menu.
                    popup.getMenu().getItem(ff.getFilter()).setChecked(true);
                }
                popup.show();
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Reports whether a query has been typed since the search view last collapsed.
     */
    public boolean isSearching() {
        return searching;
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("DEBUG", "Stored last activity as:%s", getLocalClassName());
        // Recorded with user id "0", so this screen replaces a stored chat as the last activity.
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }

}
