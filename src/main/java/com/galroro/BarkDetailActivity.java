package com.galroro;

import com.galroro.fragment.BarkDetailFragment;

/**
 * Shows one bark; the fragment reads the bark id from this activity's extra "data".
 */
public class BarkDetailActivity extends GalroroActionBarActivity {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_host;
    }

    @Override
    protected void initControls() {
        super.initControls();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        hostFragment(BarkDetailFragment.class);
    }
}
