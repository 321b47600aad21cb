/*
 * Toolbar screen around a GalleryFragment. The add and take-photo menu is inflated only for the
 * user's own gallery, meaning the "userId" extra is missing, empty or equal to UserManager.MY_ID.
 * Add is forwarded to the fragment, and take photo calls Utils.takePicture from the activity.
 */
package com.galroro;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.galroro.fragment.GalleryFragment;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;

public class GalleryActivity  extends GalroroActionBarActivity {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_gallery;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initControls() {
        super.initControls();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String userId = "";
        // Any exception, such as missing extras, is swallowed and leaves "", which counts as the
        // own gallery; a null string from the bundle is also treated as empty by
        // TextUtils.isEmpty.
        try {
            userId = getIntent().getExtras().getString("userId");
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(userId) || userId.equals(UserManager.MY_ID)) {
            getMenuInflater().inflate(R.menu.menu_gallery, menu);
        }
        // Always returns true, so the menu is shown even when it has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes this screen.
                finish();
                break;
            case R.id.action_gallery_add:{
                GalleryFragment gf = ((GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.gallery_fragment));
                if(gf != null) {
                    gf.onPictureMenuSelected();
                }
                break;
            }
            case R.id.action_gallery_take_photo:{
                Utils.takePicture(this, 0);
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

}
