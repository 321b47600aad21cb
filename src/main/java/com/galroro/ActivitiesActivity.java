package com.galroro;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.galroro.fragment.AroundFragment;
import com.galroro.fragment.LikeFragment;
import com.galroro.fragment.MatchFragment;
import com.galroro.fragment.VisitorFragment;

/**
 * Drawer screen with four tabs: barks around, likes, visitors and matches.
 */
public class ActivitiesActivity extends GalroroDrawerActivity {

    private String[] tabHeaders;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_activities;
    }

    @Override
    protected void initControls() {
        super.initControls();
        tabHeaders = getResources().getStringArray(R.array.activities_tab_titles);
        ViewPager pager = (ViewPager) findViewById(R.id.activities_pager);
        pager.setAdapter(new ActivitiesPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }

    private class ActivitiesPagerAdapter extends FragmentPagerAdapter {

        ActivitiesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return LikeFragment.newInstance();
                case 2:
                    return VisitorFragment.newInstance();
                case 3:
                    return MatchFragment.newInstance();
                default:
                    return new AroundFragment();
            }
        }

        @Override
        public int getCount() {
            return tabHeaders.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabHeaders[position];
        }
    }
}
