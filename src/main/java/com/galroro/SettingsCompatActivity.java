/*
 * Hosts the settings fragment under the drawer base activity with Up enabled. Back is intercepted
 * while the fragment is at a nested level, and each resume records this activity's local class
 * name in preferences with "0".
 */
package com.galroro;

import android.view.KeyEvent;

import com.galroro.fragment.SettingsFragment;

public class SettingsCompatActivity extends GalroroDrawerActivity {
    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initControls() {
        super.initControls();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves a nested settings level before closing the screen.
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                SettingsFragment sf = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
                // At a level above 0 the fragment's preferences are reset, level returns to 0 and
                // the key is consumed.
                if (sf != null && sf.level > 0) {
                    sf.resetPreferences();
                    sf.level = 0;
                    handled = true;
                    break;
                }
                // Fall through.
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }
}
