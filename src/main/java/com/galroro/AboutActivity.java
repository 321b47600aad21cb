package com.galroro;

import android.widget.TextView;

import com.galroro.util.Utils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends GalroroActionBarActivity {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initControls() {
        super.initControls();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version_format, Utils.getVersion(this), Utils.getVersionCode(this)));
    }
}
