/*
 * Drawer activity showing three LocalChatFragment pages in a tabbed ViewPager. Page 0 uses type 2,
 * page 1 type 3 and page 2 type 1. Fragments report each fetch through onLocalChatFetched; the
 * first report may move the pager to the last page. A "home_action" broadcast with code 1001
 * closes the screen while it is resumed. After setup, a delayed task loads page 0 by hand.
 */
package com.galroro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.galroro.fragment.LocalChatFragment;
import com.galroro.util.Log;

public class LocalChatActivity extends GalroroDrawerActivity implements LocalChatFragment.OnLocalChatFetchListener {
    private LocalChatPagerAdapter adapter;
    private ViewPager mViewPager;
    private String[] tabHeaders;

    /**
     * Cleared by the first fetch callback of any type, so only that first report can trigger the
     * page jump.
     */
    private boolean firstLoad = true;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int action = intent.getIntExtra("home_action", 0);
            switch (action) {
                case 1001: {
                    finish();
                    break;
                }
            }
        }
    };

    @Override
    public void onLocalChatFetched(int COUNT, int TYPE) {
        Log.d("LocalChat", "Local chat fetched, type=%d count=%d", TYPE, COUNT);
        // Example: if the first report is type 2 with count 0, the pager moves to page 2 (type 1).
        // If the first report is type 3, firstLoad is cleared and a later empty type 2 report
        // causes no jump.
        if (firstLoad && (TYPE == 2) && (COUNT == 0)) {
            mViewPager.setCurrentItem(2, true);
        }

        firstLoad = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this class name as the last activity; the meaning of "0" is not shown here.
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("home_action"));
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_local_chat;
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // The adapter must exist before initControls hands it to the ViewPager.
        adapter = new LocalChatPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected void initControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.local_chat_title);
        setSupportActionBar(toolbar);

        super.initControls();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);
        // ViewPager treats limits below 1 as 1, so neighbouring pages are still created.
        mViewPager.setOffscreenPageLimit(0);
        tabHeaders = getResources().getStringArray(R.array.local_chat_tab_titles);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(mViewPager);

        // The first-registration flag is consumed once; on that run the pager opens page 1 instead
        // of page 0.
        if (Prefs.getPrefBoolean(this, "is_first_reg", false)) {
            Prefs.storePrefBoolean(this, "is_first_reg", false);
            mViewPager.setCurrentItem(1);
        }

        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds page 0. The 500 ms delay gives the pager time to add it; if it is still
        // absent, nothing is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalChatFragment lcf = (LocalChatFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 0);

                if (lcf != null) {
                    Log.d("LocalChat", "Manually loading localchat page #0");
                    lcf.manualLoad();
                }
            }
        }, 500);
    }

    public class LocalChatPagerAdapter extends FragmentPagerAdapter {

        public LocalChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions outside 0 to 2 return null; getCount keeps the pager within that range.
            Fragment fragment = null;
            Log.i("LocalChat", "Loading fragment for page " + i);
            switch (i) {
                case 0:
                    fragment = LocalChatFragment.newInstance(2);
                    break;
                case 1:
                    fragment = LocalChatFragment.newInstance(3);
                    break;
                case 2:
                    fragment = LocalChatFragment.newInstance(1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // tabHeaders is filled in initControls and needs at least three entries for these
            // positions.
            return LocalChatActivity.this.tabHeaders[position];
        }
    }
}
