/*
 * Hosts one gallery detail fragment under a fixed tag and sets up the toolbar with an up arrow.
 * The delete menu is shown only when the intent's "userId" extra equals UserManager.MY_ID. A
 * delete tap is forwarded to the fragment found by that same tag. Utils session hooks run around
 * the start, stop and destroy callbacks.
 */
package com.galroro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.galroro.fragment.GalleryDetailFragment;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;

public class GalleryDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.container,
                    new GalleryDetailFragment(),
                    "gallery_detail_fragment"
            ).commit();
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String userId = "";
        try {
            // When the intent has no extras, getExtras() returns null and the exception is
            // swallowed. userId stays empty and does not match, so no menu is inflated.
            userId = getIntent().getExtras().getString("userId", "");
        } catch (Exception ignored) {
        }

        if (userId.equals(UserManager.MY_ID)) {
            getMenuInflater().inflate(R.menu.menu_gallery_detail, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                // The tag must match the one used in onCreate. Otherwise the lookup returns null
                // and the delete tap does nothing.
                GalleryDetailFragment gdf = (GalleryDetailFragment) getSupportFragmentManager().findFragmentByTag("gallery_detail_fragment");
                if (gdf != null) {
                    gdf.onDeleteClicked();
                }
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.processSessionDestroy(this);
    }

    @Override
    public void onStart() {
        // The session start hook runs before super.onStart, while the end and destroy hooks run
        // after their super calls.
        Utils.processSessionStart(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        Utils.processSessionEnd(this);
    }
}
