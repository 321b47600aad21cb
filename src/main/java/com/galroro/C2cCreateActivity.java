package com.galroro;

import android.view.Menu;
import android.view.MenuItem;

import com.galroro.fragment.C2cCreateFragment;
import com.galroro.util.Log;

/**
 * Creates or edits an offer (extra "offerData" holds the offer to edit). The layout holds the map
 * fragment "map" the offer fragment draws on; the accept button saves the offer, delete (shown
 * while editing) removes it, and leaving asks first when the form was changed.
 */
public class C2cCreateActivity extends GalroroActionBarActivity implements C2cCreateFragment.OnMenuChangedListener {

    private C2cCreateFragment offerFragment;
    private boolean itemsDisabled = false;
    private boolean editMode = false;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_c2c_create;
    }

    @Override
    protected void initControls() {
        super.initControls();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        offerFragment = hostFragment(C2cCreateFragment.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_c2c_create, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_accept).setEnabled(!itemsDisabled);
        menu.findItem(R.id.action_delete).setVisible(editMode).setEnabled(!itemsDisabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accept) {
            offerFragment.createOffer();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            offerFragment.deleteOffer();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            offerFragment.checkEdited();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        offerFragment.checkEdited();
    }

    @Override
    public void onEditMode(boolean editingMode) {
        Log.d("C2CCreate", "editing an existing offer: %b", editingMode);
        editMode = editingMode;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onDisableMode(boolean disableItems) {
        itemsDisabled = disableItems;
        supportInvalidateOptionsMenu();
    }
}
