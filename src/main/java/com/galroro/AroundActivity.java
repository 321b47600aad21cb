package com.galroro;

import android.support.v4.app.Fragment;

import com.galroro.fragment.AroundFragment;

/**
 * Drawer screen with the barks around the user.
 */
public class AroundActivity extends GalroroDrawerActivity {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_host;
    }

    @Override
    protected void initControls() {
        super.initControls();
        if (getSupportFragmentManager().findFragmentById(R.id.host_container) == null) {
            Fragment around = new AroundFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.host_container, around).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }
}
