package com.galroro;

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
        hostFragment(AroundFragment.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }
}
